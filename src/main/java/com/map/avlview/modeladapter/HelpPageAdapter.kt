/*
 * Supplies ViewPager pages, one ImageView per help item, showing that item's imageId. The page
 * count comes from helpCatalog.NumHelp(). instantiateItem adds the image to the container and
 * returns the view itself as the page key, which isViewFromObject matches by equality and
 * destroyItem removes again. Errors while loading or removing are logged or ignored.
 */
package com.map.avlview.modeladapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.map.avlview.screens.HelpCatalog

class HelpPageAdapter(private val context: Context,private  val helpCatalog: HelpCatalog) : PagerAdapter() {
    var viewPager: ViewPager? = null

    override fun getCount(): Int {
        return helpCatalog.NumHelp()
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val img = ImageView(context)
        try {
            img.setImageResource(helpCatalog.get(position).imageId)
            container.addView(img)

        } catch (ex: Exception) {
            println(ex)
        }

        return img
    }


    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        try {
            container.removeView(view as View)

        } catch (ex: Exception) {
        }

    }


}
