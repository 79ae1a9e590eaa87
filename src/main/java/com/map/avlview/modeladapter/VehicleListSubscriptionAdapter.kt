/*
 * Binds a list of VehicleLite records to list rows, one row per vehicle in the given list. getView
 * inflates vehiclelist_sub_row_item only when no row is passed in for reuse. It caches the child
 * views in a ViewHolderVehicleListSub stored as the row's tag. It then fills name, plate, status
 * icon and label, status value, a last-seen line and the IMEI. The last-seen line is HTML built by
 * getFormattedText and parsed with Html.fromHtml.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.VehicleLite

/**
 * Subscription vehicle list adapter class
 */
class VehicleListSubscriptionAdapter(
    private val context: Context,
    private val list: List<VehicleLite>
) : BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    /**
     * Indexes the list directly, so a position outside 0 until getCount() throws instead of
     * returning null.
     */
    override fun getItem(position: Int): VehicleLite {
        return list[position]
    }

    /**
     * The id is the position itself, so it follows the slot and not the vehicle if the list order
     * changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Any exception during inflation or binding is caught, and whatever convertView holds at that
     * point is returned.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var holder: ViewHolderVehicleListSub
        try {
            // A new row has its child views looked up once and kept in the holder, so reused rows
            // skip findViewById.
            if (convertView == null) {
                val vi = LayoutInflater.from(context)
                convertView = vi.inflate(R.layout.vehiclelist_sub_row_item, parent, false)
                holder = ViewHolderVehicleListSub()
                holder.img_vehlist_status = convertView.findViewById<View>(R.id.img_vehlist_status) as ImageView
                holder.txt_vehlist_vehname = convertView.findViewById<View>(R.id.txt_vehlist_vehname) as TextView
                holder.txt_vehlist_platenumber =
                    convertView.findViewById<View>(R.id.txt_vehlist_platenumber) as TextView
                holder.txt_vehlist_vehstatus = convertView.findViewById<View>(R.id.txt_vehlist_vehstatus) as TextView
                holder.txt_vehlist_vehstatusVal =
                    convertView.findViewById<View>(R.id.txt_vehlist_vehstatusVal) as TextView
                holder.txt_vehlist_lastseen = convertView.findViewById<View>(R.id.txt_vehlist_lastseen) as TextView
                holder.txt_vehlist_imei_no = convertView.findViewById<View>(R.id.txt_vehlist_imei_no) as TextView
                convertView.tag = holder
            } else {
                // A reused row must have been built by this adapter, since its tag is cast
                // straight to ViewHolderVehicleListSub.
                holder = convertView.tag as ViewHolderVehicleListSub
            }
            val modelView = list[position]
            holder.txt_vehlist_vehname.text = modelView.vehicleName
            holder.txt_vehlist_platenumber.text = modelView.plate
            var s = context.resources.getString(R.string.lang_vehstatus_moving)
            // Any code but these four shows the moving label, so it gets the moving icon.
            holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_green)
            if (modelView.status == "S") {
                holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_red)
                s = context.resources.getString(R.string.lang_text_stoppedfor) + " "
            } else if (modelView.status == "R") {
                holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_gray)
                s = context.resources.getString(R.string.lang_delay_updatefor) + " "
            } else if (modelView.status == "D") {
                holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_gray)
                s = context.resources.getString(R.string.lang_delay_updatefor) + " "
            } else if (modelView.status == "I") {
                holder.img_vehlist_status.setImageResource(R.drawable.ic_circle_blue)
                s = context.resources.getString(R.string.lang_text_idlingfor) + " "
            }
            // Both inner branches set the same label, so only a null status changes what is shown.
            if (modelView.status != null) {
                if (modelView.status == "M") {
                    holder.txt_vehlist_vehstatus.text = s
                } else {
                    holder.txt_vehlist_vehstatus.text = s
                }
            } else {
                // With no status, the moving text is kept and " -" is added: a moving label of
                // "Moving" would show as "Moving -".
                s = "$s -"
                holder.txt_vehlist_vehstatus.text = s
            }
            holder.txt_vehlist_vehstatusVal.text = modelView.statusValue
            val lastseen = context.resources.getString(R.string.lang_text_lastseen)
            // For a label L and update text T this gives markup that renders as "( L T)", with the
            // bracket and T darker and L lighter.
            val formattedText = getFormattedText(lastseen, modelView.lastUpdateStr ?: "")
            // A null update time clears the line instead of showing the empty brackets the markup
            // would render.
            if (modelView.lastUpdateStr != null) {
                // The flag-taking fromHtml exists from API 24 (N); older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.txt_vehlist_lastseen.text = Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    holder.txt_vehlist_lastseen.text = Html.fromHtml(formattedText)
                }
            } else {
                holder.txt_vehlist_lastseen.text = ""
            }
            holder.txt_vehlist_imei_no.text = modelView.imei
        } catch (ex: Exception) {
        }
        return convertView
    }

    /**
     * Wraps str1 and str2 in font tags: the opening bracket, and str2 with the closing bracket, in
     * one gray; str1 in a lighter gray with spaces around it. Returns an empty string if building
     * the text throws.
     */
    fun getFormattedText(str1: String, str2: String): String {
        var data = ""
        try {
            data =
                if (SharedUtilityFunctions.Companion.lang == "ar") {
                    "<font color=#61616d>(</font> <font color=#a3a3a3>" + str1 + " </font>" + "<font color=#61616d>" + str2 + ")</font>"
                } else {
                    "<font color=#61616d>(</font> <font color=#a3a3a3>" + str1 + " </font>" + "<font color=#61616d>" + str2 + ")</font>"
                }
        } catch (ex: Exception) {
        }
        return data
    }
}
