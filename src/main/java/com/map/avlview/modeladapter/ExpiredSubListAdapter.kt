/*
 * Binds Subscription entries to list rows showing the plan, date, amount, subscription id, a
 * selection mark and a styled vehicle count. getView inflates a row only when no recycled view is
 * passed. There is no holder, so each child view is looked up by id on every call. The vehicle
 * count is built as an HTML string by getFormattedText and parsed with Html.fromHtml before it is
 * set on its TextView. Any exception during binding is caught, and the view is returned as it
 * stands.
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
import com.map.avlview.model.Subscription

class ExpiredSubListAdapter(
    private val context: Context,
    private val list: List<Subscription>
) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size

    }

    override fun getItem(position: Int):Subscription {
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
                    R.layout.expired1_row_item, parent, false
                )
            }




                val sub = list.get(position)

                // Show the selection state of the row
                if(sub.selected){
                    convertView?.findViewById<ImageView>(R.id.imgSelect)
                        ?.setImageResource(R.drawable.ic_tick_yellow)
                }
                else{
                    convertView?.findViewById<ImageView>(R.id.imgSelect)
                        ?.setImageResource(R.drawable.ic_circle_gray_brdr)
                }


                convertView?.findViewById<TextView>(R.id.txtplan)?.setText(sub.plan)


                convertView?.findViewById<TextView>(R.id.txtdisplayDt)
                    ?.setText(sub.getDisplayDate(context))

                // qty is passed straight to getFormattedText. The result is an empty string if
                // building the markup threw.
                val str = sub.qty.let { this.getFormattedText(it) }


                // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24, so
                // older devices use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val generatedHtml = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY)
                    convertView?.findViewById<TextView>(R.id.txtdisplayQty)
                        ?.setText(generatedHtml)

                } else {
                    convertView?.findViewById<TextView>(R.id.txtdisplayQty)
                        ?.setText(Html.fromHtml(str))
                }

                convertView?.findViewById<TextView>(R.id.txtdisplayAmt)?.setText(sub.getDisplayAmt())

                // subscription no
                convertView?.findViewById<TextView>(R.id.txt_subNo)?.setText(sub.subscriptionId)



        } catch (e: Exception) {

        }
        return convertView
    }


    /**
     * Any qty above 1 takes the plural label, while 1, 0 and negative values take the singular
     * one. For qty 3 the text renders as "( 3 " followed by the plural label and ")", all in
     * italics, with the count in a different colour from the brackets and label.
     */
    fun getFormattedText(qty: Int): String {
        var html=""
        try {
            val vehString =
                if (qty > 1) context.resources.getString(R.string.lang_text_vehicles) else
                    context.resources.getString(R.string.lang_Vehicle)

            html = "<i><font color=#9ea2ad>(</font></i>" +
                    "<i> <font color=#605f6d>${qty} </font></i>" +
                    "<i><font color=#9ea2ad>${vehString})</i></font>"
        }
        catch (e:Exception){}
        return html



    }


}
