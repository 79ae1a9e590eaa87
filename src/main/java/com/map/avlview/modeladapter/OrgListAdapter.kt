/*
 * Binds a list of Organization entries into org_row_item rows for a selectable organization list.
 * A row is inflated only when no view is passed in; otherwise the holder is read from the view's
 * tag. Each entry's selected flag sets the check icon and border, and its last-login text is shown
 * only when present. The holder field is shared and reassigned by both getView and
 * createViewHolder. Exceptions are swallowed, and the view is returned as it stands.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.Organization

class OrgListAdapter(private val context: Context, private val list: List<Organization>) : BaseAdapter() {


	var holder: ViewHolderOrg? = null

	override fun getCount(): Int {
		return list.size
	}

	override fun getItem(position: Int): Organization {
		return list[position]
	}

    override fun getItemId(position: Int): Long {
		return position.toLong()
	}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
		var convertView = convertView
		try {

            if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.org_row_item, parent, false)
				holder = createViewHolder(convertView!!)
				convertView.tag = holder
			} else {
				this.holder = convertView.tag as ViewHolderOrg
			}

			val entry = list[position]
			// A local copy keeps every later binding step on the same holder.
			val holder = this.holder
			// Only a selected value equal to true gets the green check and bordered background;
			// any other value gets the outline icon and no border.
			if(entry.selected == true) {
                holder?.imgSelect?.setImageResource(R.drawable.ic_checked_green)
                holder?.llOrg?.setBackgroundResource(R.drawable.border_org)

            }
			else {
                holder?.imgSelect?.setImageResource(R.drawable.ic_circle_outline)
                holder?.llOrg?.setBackgroundResource(R.drawable.no_border)
            }
                holder?.txtorgName?.text = entry.org_unit_name

			// A null loginDateDisplay hides the last-login text with GONE, so it takes no space in
			// the row.
			if( entry.loginDateDisplay != null){
                holder?.txtlastlogged?.visibility = View.VISIBLE
                holder?.txtlastlogged?.text = entry.loginDateDisplay
            }
            else
                holder?.txtlastlogged?.visibility = View.GONE


        } catch (ex: Exception) {
		}

        return convertView
	}

	/**
	 * Sets the shared holder field and returns that same holder, with its views found by id inside
	 * v.
	 */
	fun createViewHolder(v: View): ViewHolderOrg? {

		try {
			holder = ViewHolderOrg()
			holder?.txtorgName = v.findViewById(R.id.txtorgName)
			holder?.txtlastlogged = v.findViewById(R.id.txtlastlogged)
			holder?.imgSelect = v.findViewById(R.id.imgSelect)
			holder?.llOrg = v.findViewById(R.id.llOrg)


        } catch (ex: Exception) {
		}
		return holder
	}

}
