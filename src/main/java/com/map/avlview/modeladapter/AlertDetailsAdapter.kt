/*
 * Feeds a list of KeyValuePair rows to an Android list view, showing each pair's keyName and
 * keyTag1 in the two text fields of one inflated row.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.KeyValuePair

class AlertDetailsAdapter(private val context: Context, private val list: List<KeyValuePair>) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): KeyValuePair {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.alert_details_row_item, parent, false)

            val row = list[position]

            val txtAlertDetails = convertView!!.findViewById<View>(R.id.txtAlertDetails) as TextView
            txtAlertDetails.text = row.keyName
            val txtOccurredTime = convertView.findViewById<View>(R.id.txtOccurredTime) as TextView
            txtOccurredTime.text = row.keyTag1

        } catch (e: Exception) {

        }

        // Any exception is swallowed, and whatever convertView holds at that point is returned,
        // which may be the passed-in view or null.
        return convertView
    }
}
