/*
 * Adapts a list of FuelEntry records into two kinds of list rows: month headers and fuel-log rows.
 * getView asks getItemViewType which kind a position is, inflates the matching layout, and fills
 * it through a holder made by createViewHolder or createViewHolderHeader. Holders and the
 * odometer, price and date fields are shared adapter state, overwritten on each bind, so they
 * describe the last row bound. Any exception during binding is caught and logged, and the view is
 * returned as far as it got.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.FuelEntry
import java.util.Date
import kotlin.reflect.typeOf

class FuelLogAdapter(private val context: Context, private val lstFuel:List<FuelEntry>) : BaseAdapter() {

    /**
     * Each holds the holder of the header or content row bound most recently, not one per row.
     */
    var rowHolder: ViewHolderFuel? = null
    var headerHolder: ViewHolderFuelHeader? = null
    /**
     * Being lateinit, reading odometer or pricePerLiter before any content row is bound throws
     * UninitializedPropertyAccessException.
     */
    lateinit var odometer: String
    lateinit var pricePerLiter: String
    /**
     * Set from displayrefuelDate of the row being bound and then parsed below to fill the day
     * text.
     */
    var fuelLogDateStr: String? = ""

    override fun getCount(): Int {
        return lstFuel.size
    }

    override fun getItem(position: Int): FuelEntry? {
        return lstFuel.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * An entry with both date_expanded and month_year null is a content row (1); one with either
     * set, for example a month_year value, is a header (0). If the lookup throws, as for a
     * position outside lstFuel, the row counts as content.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            return if (lstFuel.get(position).date_expanded == null && lstFuel.get(position).month_year == null) {
                1
            } else {
                0
            }// 1 means content
            // 0 means title
        } catch (ex: Exception) {
            return 1
        }

    }

    private fun createViewHolder(v: View): ViewHolderFuel {

        val holder = ViewHolderFuel()

        holder.txtCost = v.findViewById(R.id.txtCost)
        holder.txtInfo = v.findViewById(R.id.txtInfo)
        holder.txtlitres = v.findViewById(R.id.txtlitres)
        holder.txtDate = v.findViewById(R.id.txtDate)
        holder.img_attachment = v.findViewById(R.id.img_attachment)

        return holder
    }

    private fun createViewHolderHeader(v: View): ViewHolderFuelHeader {

        val holder = ViewHolderFuelHeader()

        holder.txtHeader1 = v.findViewById(R.id.txtHeader1)
        holder.txtHeader2 = v.findViewById(R.id.txtHeader2)

        return holder
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var convertView: View? = convertView
        try {


            val entry = lstFuel.get(position)
            val type = getItemViewType(position)
            println("type  .." + type)

            if (type == 0) {
                if (convertView == null || convertView.tag != typeOf<ViewHolderFuelHeader>()) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.servmaint_list_header, parent, false)
                    // The new holder is stored both in headerHolder and in the view's tag.
                    headerHolder = createViewHolderHeader(convertView!!)
                    convertView.tag = headerHolder
                } else {
                    headerHolder = convertView.tag as ViewHolderFuelHeader
                }
                // Header rows get no click or long-click handlers of their own.
                convertView.setOnClickListener(null)
                convertView.setOnLongClickListener(null)
                // The header shows month_year in txtHeader1; otherwise that text is cleared and
                // hidden with GONE so it takes no space.
                if (entry.month_year.toString().isNullOrEmpty() == false) {
                    headerHolder?.txtHeader1?.setText(entry.month_year)
                } else {
                    headerHolder?.txtHeader1?.setText("")
                    headerHolder?.txtHeader1?.visibility = View.GONE
                }
                // The second header text is hidden for every header row.
                headerHolder?.txtHeader2?.visibility = View.GONE

            } else {

                if (convertView == null || convertView.tag != typeOf<ViewHolderFuel>()) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.fuel_list_row_item, parent, false)
                    rowHolder = createViewHolder(convertView!!)
                    convertView.tag = rowHolder
                } else {
                    rowHolder = convertView.tag as ViewHolderFuel
                }


                // These shared fields are overwritten for each content row bound.
                odometer = entry.odometer.toString()
                pricePerLiter = entry.fuelCostPerLitre.toString()
                fuelLogDateStr = entry.displayrefuelDate
                rowHolder?.txtCost?.setText(entry.displayPrice)
                rowHolder?.txtInfo?.setText(entry.displayDesc(context))
                rowHolder?.txtlitres?.setText(entry.displayLtrs(context))
                // The attachment icon carries its row's position in its tag.
                rowHolder?.img_attachment?.tag = position
                // The icon shows when any of the three bill flags equals "Y"; INVISIBLE keeps its
                // space so the row layout does not shift.
                if (entry.billPath.equals("Y") || entry.billPath1.equals("Y") || entry.billPath2.equals("Y")) {
                    rowHolder?.img_attachment?.visibility = View.VISIBLE
                }else{
                    rowHolder?.img_attachment?.visibility = View.INVISIBLE

                }


                val sdkVersion = Build.VERSION.SDK_INT

                val refuelDate: Date

                if (fuelLogDateStr.toString().isNullOrEmpty() == false && sdkVersion < Build.VERSION_CODES.P) {
                    // Below Android P: keep the day and month and four characters of the third part
                    val tmpDateArray = fuelLogDateStr!!.trim().split("/").toTypedArray()
                    tmpDateArray[2] = tmpDateArray[2].substring(0, 4)
                    val finalDate = tmpDateArray[0] + "/" + tmpDateArray[1] + "/" + tmpDateArray[2]
                    refuelDate = SharedUtilityFunctions.dateFomat_Slash.parse(finalDate)
                } else {
                    // On Android P and above, the whole string goes to dateFomat_Slash.parse.
                    refuelDate = SharedUtilityFunctions.dateFomat_Slash.parse(fuelLogDateStr)
                }

                // The parsed date is reformatted with dateFomatday for the row's date text.
                val daydt = SharedUtilityFunctions.dateFomatday.format(refuelDate)
                rowHolder?.txtDate?.setText(daydt)


            }
        } catch (ex: Exception) {
            // Any exception while binding ends here. The row's own view is then returned, only
            // partly bound.
            println("Exception  .." + ex)
            return convertView
        }

        return convertView
    }



}
