/*
 * Binds a list of CardAVL entries to list rows, one row per card showing its number, expiry text,
 * a selection mark and a brand icon. getView inflates a row only when no recycled view is given,
 * caches the row's child views in a ViewHolderCard stored as the view's tag, and reuses that
 * holder when a row is recycled. The holder field is shared by all rows and is overwritten on
 * every getView call, so it only ever refers to the row currently being bound.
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
import com.map.avlview.model.CardAVL

class CardDetailsAdapter(val context: Context, val list: List<CardAVL>) : BaseAdapter() {
    lateinit var holder: ViewHolderCard

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): CardAVL {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView: View? = convertView
        try {
            val avl = list[position]
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.expired_page3card_rowitem,
                    parent, false
                )
                // The else branch below casts a recycled view's tag to ViewHolderCard, so every
                // inflated row must get its tag set here first.
                holder = CreateViewHolder(convertView!!)
                convertView.tag = holder
            } else {
                holder =
                    convertView.tag as ViewHolderCard
            }

            if(avl.selected){
                holder?.imgSelect?.setImageResource(R.drawable.ic_tick_yellow)
            }
            else{
                holder?.imgSelect?.setImageResource(R.drawable.ic_circle_gray_brdr)
            }

            holder?.txtCard?.text = avl.CardNo()
            holder?.txtexpiry?.text = avl.Text3(context)

            // Card brand icon is looked up by name, e.g. "ic_visa"
            var brand = ""
            // Spaces are removed and the name lowercased before the prefix is added, so a brand of
            // "Master Card" resolves to "ic_mastercard".
            if (!avl.brand.isNullOrEmpty()) {
                brand =
                    "ic_" + avl.brand?.replace(" ", "")?.lowercase()

            }
            else{
                brand = "ic_paymentcard"
            }
            val res = context.resources
            // getIdentifier returns 0 when no drawable has this name, and that 0 is what reaches
            // setImageResource for an unknown brand.
            val uri = res.getIdentifier(
                brand, "drawable", context.packageName
            )

            holder?.imgCard?.setImageResource(uri)
        }
        catch (e:java.lang.Exception){

        }
        return convertView
    }

    private fun CreateViewHolder(v: View): ViewHolderCard {
        try {
            val holderView = ViewHolderCard()
            holder = holderView

            holder?.txtCard = v.findViewById(R.id.txtCard)
            holder?.txtexpiry = v.findViewById(R.id.txtexpiry)
            holder?.txtRemove = v.findViewById(R.id.txtRemove)
            holder?.imgSelect = v.findViewById(R.id.imgSelect)
            holder?.imgCard = v.findViewById(R.id.imgCard)
        }
        catch (e:Exception){

        }
        return holder
    }
}
