/*
 * Holds two header text view references, each assigned before its first read.
 */
package com.map.avlview.modeladapter

import android.widget.TextView

class ViewHolderServReminderHeader {
    lateinit var txtHeader1: TextView
    lateinit var txtHeader2: TextView
}
