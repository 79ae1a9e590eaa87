package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.VehicleServiceSchedule
import kotlin.reflect.typeOf

class ServiceLogAdapter(private val context: Context, private val lstServ: List<VehicleServiceSchedule>)
    : BaseAdapter() {


    var holder1: ViewHolderServLog? = null
    var holder2: ViewHolderServLogHeader? = null

    override fun getCount(): Int {
        return lstServ.size
    }

    override fun getItem(position: Int): VehicleServiceSchedule {
        return lstServ[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Type 0 is a header, used when either date_expanded or month_year is set. Type 1 is a
     * service-log row. Any failure, such as an out-of-range position, falls back to 1.
     */
    override fun getItemViewType(position: Int): Int {
        try{
            if (lstServ[position].date_expanded == null && lstServ[position].month_year == null)
                return 1
            else
                return 0
        } catch (e: Exception)
        {
            return 1
        }

    }

    private fun createViewHolder(v: View): ViewHolderServLog {
        var holder = ViewHolderServLog()
        holder.txtslAmount = v.findViewById(R.id.txtslAmount) as TextView
        holder.txtslInfo = v.findViewById(R.id.txtslInfo) as TextView
        holder.txtServtype = v.findViewById(R.id.txtServtype) as TextView
        return holder

    }

    private fun createViewHolderHeader(v: View): ViewHolderServLogHeader {

        var holder = ViewHolderServLogHeader()
        holder.txtHeader1 = v.findViewById(R.id.txtHeader1) as TextView
        holder.txtHeader2 = v.findViewById(R.id.txtHeader2) as TextView
        return holder

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        try{

        val v = lstServ[position]
        val type = getItemViewType(position)

        if (type == 0)
        {
            val view: View
            if (convertView != null && convertView.tag == typeOf<ViewHolderServLogHeader>()) {
                holder2 = convertView.tag as ViewHolderServLogHeader
                view = convertView
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.servmaint_list_header, parent, false)
                holder2 = createViewHolderHeader(view)
                view.tag = holder2
            }

            // Setting click handlers, even null ones, makes the header clickable, so the tap goes
            // to the header instead of the list's item click.
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)

            if (v.month_year.toString().isNullOrEmpty()) {
                holder2?.txtHeader1?.setText("")
                holder2?.txtHeader1?.visibility = View.GONE
            } else {
                holder2?.txtHeader1?.setText(v.month_year)
            }

            // Service-log headers never show the second line. Only month_year is displayed.
            holder2?.txtHeader2?.visibility = View.GONE

            return view
        } else
        {
            val view: View
            if (convertView != null && convertView.tag == typeOf<ViewHolderServLog>()) {
                holder1 = convertView.tag as ViewHolderServLog
                view = convertView
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.servlog_list_row_item, parent, false)
                holder1 = createViewHolder(view)
                view.tag = holder1
            }
            // Price and description text come from the entry's helpers, which need the context.
            holder1?.txtslAmount?.text = v.displayPrice(context)
            holder1?.txtslInfo?.text = v.displayDesc(context)
            holder1?.txtServtype?.text = v.periodicServiceDesc
            return view
      }
    } catch (e : Exception){
       println("Exception  .." + e)
       // On any failure the error is printed and convertView is returned unchanged, which is null
       // when no recycled view was given.
       return convertView
        }
    }
}
