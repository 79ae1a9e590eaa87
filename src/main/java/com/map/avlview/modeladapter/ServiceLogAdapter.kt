/*
 * Feeds VehicleServiceSchedule entries to an Android list and draws each one either as a month
 * header or as a service log row. getItemViewType decides the kind from month_year and
 * date_expanded. getView then inflates the matching layout, stores a holder in its tag and fills
 * it. Each header shows only its month line, and the second line is always hidden.
 */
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


    /**
     * Holders of the latest bound row and header; every getView call overwrites the one it uses.
     */
    var rowHolder: ViewHolderServLog? = null
    var headerHolder: ViewHolderServLogHeader? = null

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
     * Both month_year and date_expanded null means a log row (1); anything else is a header (0). A
     * lookup failure, such as an out-of-range position, also gives 1.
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

    /**
     * Caches the amount, info and type text views of an inflated log row; the casts throw if an id
     * is missing or belongs to another widget type.
     */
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
            // A recycled view is kept only when its tag passes this check; otherwise the header
            // layout is inflated and its holder is saved as the tag.
            if (convertView != null && convertView.tag == typeOf<ViewHolderServLogHeader>()) {
                headerHolder = convertView.tag as ViewHolderServLogHeader
                view = convertView
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.servmaint_list_header, parent, false)
                headerHolder = createViewHolderHeader(view)
                view.tag = headerHolder
            }

            // Headers get no click or long-click handlers.
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)

            if (v.month_year.toString().isNullOrEmpty()) {
                headerHolder?.txtHeader1?.setText("")
                headerHolder?.txtHeader1?.visibility = View.GONE
            } else {
                headerHolder?.txtHeader1?.setText(v.month_year)
            }

            // The date line is hidden for every header, whatever date_expanded holds.
            headerHolder?.txtHeader2?.visibility = View.GONE

            return view
        } else
        {
            val view: View
            if (convertView != null && convertView.tag == typeOf<ViewHolderServLog>()) {
                rowHolder = convertView.tag as ViewHolderServLog
                view = convertView
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.servlog_list_row_item, parent, false)
                rowHolder = createViewHolder(view)
                view.tag = rowHolder
            }
            // displayPrice and displayDesc build their text from the entry using the context; the
            // service type shows its description as stored.
            rowHolder?.txtslAmount?.text = v.displayPrice(context)
            rowHolder?.txtslInfo?.text = v.displayDesc(context)
            rowHolder?.txtServtype?.text = v.periodicServiceDesc
            return view
      }
    } catch (e : Exception){
       // Any binding failure is printed, and the incoming convertView is returned, which is null
       // when there was nothing to recycle.
       println("Exception  .." + e)
       return convertView
        }
    }
}
