/*
 * Pages through bill bitmaps in a ViewPager, creating one ImageView per page and adding it to the
 * pager container. Each created view is appended to saveimg, and a long press on any page hands
 * that whole list to the hosting FuelLogAdd screen.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.map.avlview.screens.FuelLogAdd

class BillPageAdapter(private val mContext: Context, private val bill_bmp: List<Bitmap>) : PagerAdapter() {

    /**
     * Accumulates every ImageView this adapter has created, and destroyItem removes nothing from
     * it.
     */
    var saveimg: List<ImageView> = emptyList()


    override fun getCount(): Int {
        return bill_bmp.size
    }

    /**
     * The ImageView itself is the page key, because instantiateItem returns the view as its
     * object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        var imageView = ImageView(mContext)

        try {
            if (bill_bmp[position] != null) {
                imageView.setImageBitmap(bill_bmp[position])
                imageView.visibility = View.VISIBLE
                imageView.tag = position
                imageView.setOnLongClickListener {
                    imageView_LongClick()
                    true
                }
                saveimg = saveimg + imageView

                collection.addView(imageView)

            }
        } catch (e: Exception) {
            println(e)
        }

        return imageView
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {}

    /**
     * The adapter's Context must be a FuelLogAdd, because any other Context makes this cast throw.
     */
    fun imageView_LongClick() {
        (mContext as FuelLogAdd).viewPager_LongClick(saveimg)
    }
}
