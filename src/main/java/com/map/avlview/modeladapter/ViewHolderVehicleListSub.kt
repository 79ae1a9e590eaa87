/*
 * Holds references to the text and image views of one vehicle list row; each lateinit field must
 * be assigned before it is read.
 */
package com.map.avlview.modeladapter

import android.widget.ImageView
import android.widget.TextView

class ViewHolderVehicleListSub {
    lateinit var txt_vehlist_platenumber : TextView
    lateinit var txt_vehlist_vehname : TextView
    lateinit var txt_vehlist_imei_no : TextView
    lateinit var txt_vehlist_vehstatus : TextView
    lateinit var txt_vehlist_vehstatusVal : TextView
    lateinit var img_vehlist_status : ImageView
    lateinit var txt_vehlist_lastseen : TextView
}
