/*
 * Shows each PeriodicService as a single-line row whose text is its periodicServiceDesc, and
 * getItem hands back the service at a position.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.PeriodicService

class ServTypeListAdapter(private val context: Context, private val list: List<PeriodicService>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): PeriodicService {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        try {
            // A new row is inflated on every call, so a recycled view passed in is never reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.serv_type_row_item, parent, false)
            val v = list[position]
            (convertView!!.findViewById<View>(R.id.lblServTypeDesc) as TextView).setText(v.periodicServiceDesc)
        } catch (e: Exception) {

        }

        // Errors are swallowed; if inflation succeeded the new view is still returned, otherwise
        // the original convertView, which may be null.
        return convertView
    }
}
