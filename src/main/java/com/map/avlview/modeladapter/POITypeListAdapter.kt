/*
 * Shows a list of KeyValuePair entries by their keyName. Every getView call inflates a fresh
 * poi_type_list_row_item row and sets its txtname text; the passed-in convertView is not reused.
 * getItem returns the pair at a position, and getItemId is that position. If inflating or binding
 * throws, the error is ignored and the current view is returned.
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

class POITypeListAdapter(private val context: Context, private val list: List<KeyValuePair>) : BaseAdapter() {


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
            convertView = LayoutInflater.from(context).inflate(R.layout.poi_type_list_row_item, parent, false)

            val pair = list[position]

            val txtname = convertView.findViewById<TextView>(R.id.txtname);
            txtname.text = pair.keyName
        } catch (ex: Exception) {
        }

        return convertView
    }

}
