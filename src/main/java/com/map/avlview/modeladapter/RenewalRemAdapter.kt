/*
 * Feeds a list of VehicleRenewalType entries to an Android list view and draws each one either as
 * a header or as a reminder row. getItemViewType picks the kind from whether month_year and
 * date_expanded are set. getView then inflates the matching layout, builds a holder for it and
 * stores that holder in the view's tag. The holder for the most recent bind is also kept in
 * rowHolder or headerHolder, and each getView call overwrites the one it uses.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.VehicleRenewalType
import kotlin.reflect.typeOf

class RenewalRemAdapter(private val context: Context, private val lstRenewal: List<VehicleRenewalType>)
    : BaseAdapter() {

    /**
     * Holders of the row and header bound last; they are shared across getView calls and replaced
     * on every bind of their kind.
     */
    var rowHolder: ViewHolderRenReminder? = null
    var headerHolder: ViewHolderRenReminderHeader? = null

    override fun getCount(): Int {
        return lstRenewal.size
    }

    override fun getItem(position: Int): VehicleRenewalType {
        return lstRenewal[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * An entry with both month_year and date_expanded null is a reminder row (1); any other entry
     * is a header (0), so an entry with only month_year set still shows as a header. A failed
     * lookup, such as a position past the end of the list, also gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        try {

            if (lstRenewal[position].date_expanded == null && lstRenewal[position].month_year == null)
                return 1
            else
                return 0

        } catch (e: Exception) {
            return 1
        }

    }

    /**
     * Looks up the row widgets once per inflated view so later binds can skip findViewById; each
     * cast throws if the layout lacks the id or holds another widget type.
     */
    private fun CreateViewHolder(v: View): ViewHolderRenReminder {
        var holder = ViewHolderRenReminder()
        holder.txtRType = v.findViewById(R.id.txtRType) as TextView
        holder.txtOverdue = v.findViewById(R.id.txtOverdue) as TextView
        holder.txtaddRemndr = v.findViewById(R.id.txtaddRemndr) as TextView
        holder.lladdRemndr = v.findViewById(R.id.lladdRemndr) as LinearLayout
        return holder

    }

    private fun CreateViewHolderHeader(v: View): ViewHolderRenReminderHeader {

        var holder = ViewHolderRenReminderHeader()
        holder.txtHeader1 = v.findViewById(R.id.txtHeader1) as TextView
        holder.txtHeader2 = v.findViewById(R.id.txtHeader2) as TextView
        return holder

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        try {

            val v = lstRenewal[position]
            val type = getItemViewType(position)

            if (type == 0) {
                val view: View
                // A recycled view is used only when its tag passes this check; otherwise a fresh
                // header layout is inflated and its holder is saved as the tag.
                if (convertView != null && convertView.tag == typeOf<VehicleRenewalType>()) {
                    headerHolder = convertView.tag as ViewHolderRenReminderHeader
                    view = convertView
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.servmaint_list_header, parent, false)
                    headerHolder = CreateViewHolderHeader(view)
                    view.tag = headerHolder
                }

                // Header views get no click or long-click handlers.
                view.setOnClickListener(null)
                view.setOnLongClickListener(null)

                // A missing or empty month label blanks and hides the first header line; the
                // second line follows the same rule for date_expanded.
                if (v.month_year.isNullOrEmpty()) {
                    headerHolder?.txtHeader1?.setText("")
                    headerHolder?.txtHeader1?.visibility = View.GONE
                } else {
                    headerHolder?.txtHeader1?.setText(v.month_year)
                }

                if (v.date_expanded.isNullOrEmpty()) {
                    headerHolder?.txtHeader2?.setText("")
                    headerHolder?.txtHeader2?.visibility = View.GONE
                } else {
                    headerHolder?.txtHeader2?.setText(v.date_expanded)
                }

                return view
            } else {
                val view: View
                if (convertView != null && convertView.tag == typeOf<ViewHolderServReminder>()) {
                    rowHolder = convertView.tag as ViewHolderRenReminder
                    view = convertView
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.renewal_rem_row_item, parent, false)
                    rowHolder = CreateViewHolder(view)
                    view.tag = rowHolder
                }
                // Row text comes from the entry itself; dueInfo and reminderTitle take the context
                // to build their strings.
                rowHolder?.txtRType?.setText(v.periodic_service_desc)
                rowHolder?.txtOverdue?.setText(v.dueInfo(context))
                rowHolder?.txtaddRemndr?.setText(v.reminderTitle(context))
                return view
            }
        } catch (e: Exception) {
            // Any failure while binding is printed, and the passed-in convertView is returned
            // instead, which is null when the list had no view to recycle.
            println("Exception  .." + e)
            return convertView
        }
    }
}
