/*
 * Shows key-value pairs as list rows, with the key name in one text view and the value, converted
 * with toString, in the other. getView inflates a fresh temp_list_row_item row on every call and
 * does not reuse the view passed in.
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

class TemperatureAdapter(private val context: Context,
                         private val list: List<KeyValuePair>) : BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): KeyValuePair {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        try {
            convertView = LayoutInflater.from(context).inflate(R.layout.temp_list_row_item, parent, false)
            val kvp = list[position]
            convertView.findViewById<TextView>(R.id.txtname).text = kvp.keyName
            convertView.findViewById<TextView>(R.id.txtcount).text = kvp.keyValue.toString()
        } catch (e: Exception) {
        }
        // If inflating throws, the incoming view is returned unchanged; a later failure returns
        // the new row partly filled.
        return convertView
    }
}
