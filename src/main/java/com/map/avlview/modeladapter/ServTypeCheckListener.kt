/*
 * Keeps an adapter's selection in step with one row's checkbox. Each click adds or removes the
 * checkbox tag's id and the row's service description in the adapter's two collections. It also
 * sets that row's isChecked flag to match the box.
 */
package com.map.avlview.modeladapter

import android.view.View
import android.widget.CheckBox

/**
 * One listener per row. pos indexes the adapter's service types, and the checkbox tag carries the
 * service type id.
 */
class ServTypeCheckListener(adpt: ServTypeListAdapterMulti, position: Int) :
    View.OnClickListener {
    lateinit var itsAdapt: ServTypeListAdapterMulti
    var pos = 0
    override fun onClick(v: View) {
        try {

            if ((v as CheckBox).isChecked) {
                // The tag's string form is the key, so unchecking removes the same entry that
                // checking added.
                itsAdapt.selectedServTypeIds.add(v.getTag().toString())
                itsAdapt.GetServType(pos).isChecked = true
                itsAdapt.GetServType(pos).periodicServiceDesc
                    ?.let { itsAdapt.selectedServiceTypeNames.add(it) }
            } else {
                itsAdapt.selectedServTypeIds.remove(v.getTag().toString())
                itsAdapt.GetServType(pos).isChecked = false

                // A null description was skipped by the add above, so the add and the remove stay
                // paired on the same name.
                itsAdapt.selectedServiceTypeNames.remove(itsAdapt.GetServType(pos).periodicServiceDesc)

            }
        } catch (e: Exception) {
            // Any exception is printed to standard output and the click is then dropped. One
            // example is the cast failing for a view that is not a CheckBox.
            println(e)
        }


    }

    fun Dispose() {}

    init {
        itsAdapt = adpt
        pos = position
    }
}
