/*
 * Binds a list of service schedule entries to a list view, mixing section header rows with service
 * detail rows. getItemViewType decides the row kind from the entry itself. getView then inflates
 * the matching layout, builds a holder through one of the two Create methods and stores that
 * holder as the view's tag. Header rows show the overdue text or the month label, and detail rows
 * show the service texts and a reformatted due date. Both holder fields are overwritten on every
 * getView call, so they only describe the row bound last.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleServiceSchedule
import kotlin.reflect.typeOf

class ServiceReminderAdapter(private val context: Context,
                             private val lstServ: MutableList<VehicleServiceSchedule>) : BaseAdapter() {
    /**
     * Holder of the detail row bound most recently; it is shared across getView calls, not kept
     * per row.
     */
    var rowHolder: ViewHolderServReminder? = null
    var headerHolder: ViewHolderServReminderHeader? = null

    override fun getCount(): Int {
        return lstServ.size
    }

    override fun getItem(pos: Int): VehicleServiceSchedule {
        return lstServ[pos]
    }

    override fun getItemId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * Returns 0 (header) when the entry has overdue or month_year set, and 1 (detail row) when
     * both are null. An index outside the list makes get throw, and the catch reports 1 instead.
     */
    override fun getItemViewType(position: Int): Int {
        return try {
            if (lstServ.get(position).overdue == null && lstServ.get(position).month_year == null) {
                1
            } else 0
        } catch (e: Exception) {
            1
        }
    }

    /**
     * Expects the view inflated from serv_remn_rowitem. The !! throws if it is null, and each cast
     * throws if its id is not in that layout.
     */
    private fun CreateViewHolder(v: View?): ViewHolderServReminder {
        val holder = ViewHolderServReminder()
        holder.txtType = v!!.findViewById<View>(R.id.txtType) as TextView
        holder.txtInterval = v.findViewById<View>(R.id.txtInterval) as TextView
        holder.txtRemnInfo = v.findViewById<View>(R.id.txtRemnInfo) as TextView
        holder.txtOverdue = v.findViewById<View>(R.id.txtOverdue) as TextView
        holder.txtDate = v.findViewById<View>(R.id.txtDate) as TextView
        return holder
    }

    private fun CreateViewHolderServRemHeader(v: View?): ViewHolderServReminderHeader {
        val holder = ViewHolderServReminderHeader()
        holder.txtHeader1 = v!!.findViewById<View>(R.id.txtHeader1) as TextView
        holder.txtHeader2 = v.findViewById<View>(R.id.txtHeader2) as TextView
        return holder
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val vi: View? = convertView
        // vi keeps the incoming view, while convertView is reassigned to the view that is actually
        // returned.
        var convertView = convertView
        try {
            val servReminder = lstServ[position]
            // header rows and data rows use different layouts
            val listViewItemType = getItemViewType(position)
            if (listViewItemType == 0) {
                if (vi == null || vi.tag != typeOf<ViewHolderServReminderHeader>()) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.servmaint_list_header, parent, false)
                    headerHolder = CreateViewHolderServRemHeader(convertView)
                    convertView.tag = headerHolder
                } else {
                    convertView = vi
                    headerHolder = convertView.tag as ViewHolderServReminderHeader
                }
                // Removes any click or long-click listener already set on this view.
                convertView.setOnClickListener(null)
                convertView.setOnLongClickListener(null)
                // Overdue text wins over month_year when both are set, so an entry with overdue
                // text and a month shows only the overdue text.
                if (servReminder.overdue != null && !servReminder.overdue.isNullOrEmpty()) {
                    headerHolder?.txtHeader1?.setText(servReminder.overdue)
                } else if (!servReminder.month_year.toString().isNullOrEmpty()) {
                    // An entry whose month_year is exactly "January 9999" gets no header text, and
                    // the first header line is hidden.
                    if (servReminder.month_year == "January 9999") {
                        headerHolder?.txtHeader1?.setText("")
                        headerHolder?.txtHeader1?.setVisibility(View.GONE)
                    } else {
                        headerHolder?.txtHeader1?.setText(servReminder.month_year)
                    }
                } else {
                    headerHolder?.txtHeader1?.setText("")
                    headerHolder?.txtHeader1?.setVisibility(View.GONE)
                }
                // The second header line is hidden on every header row.
                headerHolder?.txtHeader2?.setVisibility(View.GONE)
            } else  // data row
            {
                if (vi == null || vi.tag != typeOf<ViewHolderServReminder>()) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.serv_remn_rowitem, parent, false)
                    rowHolder = CreateViewHolder(convertView)
                    convertView.tag = rowHolder
                } else {
                    convertView = vi
                    rowHolder = convertView.tag as ViewHolderServReminder
                }
                rowHolder?.txtType?.text = servReminder.periodicServiceDesc
                rowHolder?.txtInterval?.text = servReminder.service_interval_text
                rowHolder?.txtOverdue?.text = servReminder.overDueMessage(context)
                rowHolder?.txtRemnInfo?.text = servReminder.getServiceTitle(context)
                // When serviceDueDateStr is null, the date view is left as it was. Otherwise the
                // text is parsed with dateFomat_Hyphon and reformatted with dateFomatday. Text
                // that fails to parse throws and lands in the catch below.
                if (servReminder.serviceDueDateStr != null) {
                    val data = SharedUtilityFunctions.dateFomat_Hyphon.parse(servReminder.serviceDueDateStr)
                    val dataAsAString = SharedUtilityFunctions.dateFomatday.format(data)
                    rowHolder?.txtDate?.setText(dataAsAString)
                }
            }
        } catch (e: java.lang.Exception) {
            // The failure is printed and the view is returned as far as binding got. That is the
            // incoming view, or null, if the failure came before inflating.
            println("Exception  .." + e.toString())
            return convertView
        }
        return convertView
    }
}
