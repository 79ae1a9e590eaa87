/*
 * Holds five text view references; each lateinit field throws if read before it is assigned.
 */
package com.map.avlview.modeladapter

import android.widget.TextView

class ViewHolderServReminder {
    lateinit var txtOverdue: TextView
    lateinit var txtType: TextView
    lateinit var txtInterval: TextView
    lateinit var txtRemnInfo: TextView
    lateinit var txtDate: TextView
}
