package com.map.avlview.modeladapter

import android.widget.TextView

/**
 * Rem reminder header view holder class
 */
class ViewHolderRenReminderHeader {
    /**
     * Reading either field before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var txtHeader1: TextView
    lateinit var txtHeader2: TextView
}
