/*
 * Lists PeriodicService entries with a check box each and keeps two running lists of the ids and
 * names of services shown as checked. getView reuses recycled rows through a ViewHolderServType
 * kept in the view tag. It binds the description and check state and attaches a
 * ServTypeCheckListener that carries this adapter and the row position. Callers fetch a service
 * with GetServType, since getItem returns only the position.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.model.PeriodicService

class ServTypeListAdapterMulti(private val context: Context, private val adptlist: List<PeriodicService>)
    : BaseAdapter(){
    /**
     * Same list object as the constructor argument, not a copy.
     */
    val list = adptlist
    /**
     * Ids and names are appended as checked rows are bound; getView only ever adds to these lists.
     */
    var selectedServTypeIds: MutableList<String> = ArrayList<String>()
    var selectedServiceTypeNames: MutableList<String> = ArrayList<String>()

    override fun getCount(): Int {

        return list.size
    }

    /**
     * Returns the position itself, not the service. GetServType returns the PeriodicService at a
     * position.
     */
    override fun getItem(position: Int): Any {

        return position
    }

    override fun getItemId(position: Int): Long {

        return position.toLong()
    }

    fun GetServType(position: Int): PeriodicService {
        return list[position]
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var holder: ViewHolderServType
        var convertView = convertView
        try {
            // A fresh row is inflated only when there is nothing to recycle; its holder goes into
            // the tag so the else branch can reuse it.
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.serv_type_row_item_multi, parent, false)
                holder = ViewHolderServType()
                holder.txtServTypeDesc = convertView!!.findViewById<View>(R.id.lblServTypeDesc) as TextView
                holder.chkServType = convertView.findViewById<View>(R.id.chkservType) as CheckBox
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolderServType
            }
            val v = list[position]
            holder.txtServTypeDesc.text = v.periodicServiceDesc


            // The check box tag carries the service id, and the check state is reset from the
            // model on each bind, so a recycled box does not keep another row's tick.
            holder.chkServType.tag = v.periodicServiceId
            holder.chkServType.isChecked = v.isChecked
            holder.chkServType.setOnClickListener(ServTypeCheckListener(this, position))
            // This runs on every bind; a checked row that is bound again is already listed.
            if (holder.chkServType.isChecked && v.periodicServiceId !in selectedServTypeIds) {
                v.periodicServiceId?.let { selectedServTypeIds.add(it) }
                v.periodicServiceDesc?.let { selectedServiceTypeNames.add(it) }
            }
        } catch (e: Exception) {

        }

        // Errors are swallowed, and the view is returned as far as it got bound.
        return convertView
    }
}
