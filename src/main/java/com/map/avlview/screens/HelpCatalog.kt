/*
 * Holds a fixed list of eight help page images, with indexed access and a count for the pager
 * adapter.
 */
package com.map.avlview.screens

import com.map.avlview.R

class HelpCatalog {
    lateinit var helpPages: Array<HelpPage>
    var helpPageBuiltInCatalog = arrayOf(
            HelpPage(R.drawable.slider_1), HelpPage(R.drawable.slider_2),
            HelpPage(R.drawable.slider_3), HelpPage(R.drawable.slider_4),
            HelpPage(R.drawable.slider_5),
            HelpPage(R.drawable.slider_6), HelpPage(R.drawable.slider_7),
            HelpPage(R.drawable.slider_8))

    init {
        helpPages = helpPageBuiltInCatalog

    }

    /**
     * With the built-in catalog valid indices are 0..7; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    operator fun get(i: Int): HelpPage {
        return helpPages[i]
    }

    fun NumHelp(): Int {
        return helpPages.size
    }
}
