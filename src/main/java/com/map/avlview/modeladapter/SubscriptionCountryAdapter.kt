/*
 * Binds plans to rows of a country selection list, each showing a flag, the country name and a
 * selected or unselected marker. getView reuses a row passed in together with its tag holder, or
 * inflates country_switch_row_item and builds a holder through createViewHolder. The holder field
 * is shared across calls and ends up pointing at the row bound last.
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
import com.map.avlview.model.MyPlans
import java.util.Locale

class SubscriptionCountryAdapter(private val context: Context,
                                 private val list: List<MyPlans>) : BaseAdapter() {
    var holder: ViewHolderSubCntry? = null
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): MyPlans {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        try {
            val array = list[position]
            // A non-null recycled row must carry a ViewHolderSubCntry tag; any other tag makes the
            // cast throw, and the catch ends binding.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.country_switch_row_item, parent, false)
                holder = createViewHolder(convertView)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolderSubCntry
            }
            // The drawable name is lower-cased without the device locale's rules (a Turkish "I").
            val countryCode = array.countryCode
            // Cleared first, so a recycled row does not keep its previous flag when the new code
            // is null or matches no drawable.
            holder?.imgFlag?.setImageDrawable(null)
            if (countryCode != null) {
                // flag drawables are named after the lower-case country code
                val identifier = context.resources.getIdentifier(
                    "ic_flag_" + countryCode.lowercase(Locale.ROOT), "drawable", context.packageName)
                // getIdentifier returns 0 when no drawable matches, and the flag image is then
                // left empty.
                if (identifier != 0) {
                    holder?.imgFlag?.setImageResource(identifier)
                }
            }
            // selected is compared with true, so null counts as unselected. Selected rows get the
            // green check and the border_org background, and the others get the outline circle and
            // no_border.
            if (array.selected == true) {
                holder?.imgSelect?.setImageResource(R.drawable.ic_checked_green)
                holder?.llsubcntry?.setBackgroundResource(R.drawable.border_org)
            } else {
                holder?.imgSelect?.setImageResource(R.drawable.ic_circle_outline)
                holder?.llsubcntry?.setBackgroundResource(R.drawable.no_border)
            }
            holder?.txtCountry?.text = array.country
        } catch (e: Exception) {
        }

        // Errors during binding are ignored, and the row is returned in whatever state it reached,
        // or null if inflating failed.
        return convertView
    }

    /**
     * Assigns the shared holder field as well as returning it. A missing id throws on its cast,
     * which leaves the later fields unset, and the exception is dropped.
     */
    private fun createViewHolder(v: View): ViewHolderSubCntry? {
        try {
            holder = ViewHolderSubCntry()
            holder?.txtCountry = v.findViewById<View>(R.id.txtCountry) as TextView
            holder?.imgFlag = v.findViewById<View>(R.id.imgFlag) as ImageView
            holder?.llsubcntry = v.findViewById<View>(R.id.llsubcntry) as LinearLayout
            holder?.imgSelect = v.findViewById<View>(R.id.imgSelect) as ImageView
        } catch (e: Exception) {
        }
        return holder
    }
}
