/*
 * Renders a list of VehicleAlertCount entries as rows that show the vehicle name, the plate and
 * the alert count. The count is drawn red when it is above zero and gray otherwise, and the list
 * is only read.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.map.avlview.R
import com.map.avlview.model.VehicleAlertCount

class AlertVehicleListAdapter(private val context: Context, private val list: List<VehicleAlertCount>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): VehicleAlertCount {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so an id matches the same row only while the list is
        // unchanged.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        try {
            // A new row is inflated on every call, so the recycled convertView passed in is never
            // reused.
            convertView = LayoutInflater.from(context).inflate(R.layout.alert_vehiclelist_row_item, parent, false)

            val row = list[position]

            val alertvehName = convertView!!.findViewById<View>(R.id.txt_vehlist_vehname) as TextView
            alertvehName.text = row.vehicleName
            val alertvehplateNo = convertView.findViewById<View>(R.id.txt_vehlist_platenumber) as TextView
            alertvehplateNo.text = row.plate
            val txtAlertCount = convertView.findViewById<View>(R.id.txtAlertCount) as TextView
            txtAlertCount.text = row.alertCount.toString()

            // A count of 2 turns red, while 0 or any negative count falls through to the gray
            // colour.
            if (row.alertCount > 0) {
                (convertView.findViewById<View>(R.id.txtAlertCount) as TextView).setTextColor(ContextCompat.getColor(context, R.color.colorRed))
            } else {
                (convertView.findViewById<View>(R.id.txtAlertCount) as TextView).setTextColor(ContextCompat.getColor(context, R.color.colorGrayBg))
            }
        } catch (e: Exception) {

        }

        // Any exception is swallowed, and whatever convertView holds at that point is returned,
        // which may be the passed-in view or null.
        return convertView
    }
}
