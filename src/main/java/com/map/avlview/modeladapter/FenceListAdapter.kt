/*
 * Binds KeyValuePair entries as fence rows in a list view, with keyName as the title and keyTag1
 * choosing between the selected and plain place icons. A row is inflated only when no recycled
 * view is passed, and child views are looked up by id on each call. Exceptions during binding are
 * caught, and the view is returned as it stands.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.map.avlview.R
import com.map.avlview.model.KeyValuePair

class FenceListAdapter(
    private val context: Context,
    private val list: List<KeyValuePair>
) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): KeyValuePair {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        try {

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.fence_list_row_item, parent, false
                )
            }

            val fence = list[position]

            convertView?.findViewById<TextView>(R.id.txtPoi)?.setText(fence.keyName)

            // The comparison is exact and case-sensitive, so only "Y" gives the selected icon; "y"
            // or any other value shows the plain icon.
            if(fence.keyTag1.equals("Y")){
                convertView?.findViewById<ImageView>(R.id.imgFence)
                    ?.setImageResource(R.drawable.ic_place_selected)
            }
            else{
                convertView?.findViewById<ImageView>(R.id.imgFence)
                    ?.setImageResource(R.drawable.ic_place)
            }

                // The row's second line shows keyTag2; keyTag1 only picks the icon.
                convertView?.findViewById<TextView>(R.id.txtOccurredTime)
                    ?.setText(fence.keyTag2)


        }
        catch (e:Exception){

        }
        return convertView
    }
}
