/*
 * Activity that shows help images in a swipeable pager, then moves to a screen chosen from the
 * origin extra it was started with. onCreate sets layout direction and the layout, then
 * initControls reads the extras, binds HelpPageAdapter over a HelpCatalog, and routes both the
 * skip control and page scrolling to showMainPage. showDash counts exits so the scroll path leaves
 * only once. Every step catches and drops exceptions, so a failure leaves the screen partly set up
 * with no error shown.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.modeladapter.HelpPageAdapter

class HelpScreen : AppCompatActivity() {

    lateinit var helpCatalog: HelpCatalog
    var origin: String = ""
    var userName: String = ""
    var passWord: String = ""
    var accOrg: String = ""
    lateinit var viewPager: ViewPager
    /**
     * Incremented by showMainPage; the scroll check exits only while it is still 0.
     */
    var showDash = 0
    lateinit var layoutSkip: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_help_screen)
            initControls()
        } catch (ex: Exception) {
        }
    }

    fun initControls() {
        try {
            val bundle = intent.extras
            if (bundle != null) {
                // Interpolation turns a missing key into the text "null", not a Kotlin null.
                userName = "${bundle["EXTRA_USER_NAME"]}"
                passWord = "${bundle["EXTRA_PASSWORD"]}"
                origin = "${bundle["EXTRA_ORIGIN"]}"
                accOrg = "${bundle["EXTRA_ACCORG"]}"
            }
            viewPager = findViewById<View>(R.id.viewpager) as ViewPager
            layoutSkip = findViewById<View>(R.id.layoutSkip) as LinearLayout
            helpCatalog = HelpCatalog()
            viewPager.adapter = HelpPageAdapter(this@HelpScreen, helpCatalog)

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Scroll callbacks fire many times during one swipe, so the exit check repeats
                    // and relies on showDash.
                    viewPager_PageScrolled()
                }

                override fun onPageSelected(position: Int) {

                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            layoutSkip.setOnClickListener {
                showMainPage()
            }

        } catch (ex: Exception) {
        }
    }

    fun viewPager_PageScrolled() {
        try {
            // Index 7 is the last of the eight pages; the first scroll callback there exits and
            // sets showDash to 1, blocking repeats.
            if (viewPager.currentItem == 7 && showDash == 0) {
                showMainPage()
            }
        } catch (ex: Exception) {
        }
    }

    private fun showMainPage() {
        try {
            showDash++
            when (origin) {
                "DASHBOARD" -> intent = Intent(this@HelpScreen, Dashboard::class.java)
                "ALERTS" -> intent = Intent(this@HelpScreen, AlertsVehiclelist::class.java)
                "INFOVIEW" -> intent = Intent(this@HelpScreen, MapInfoLive::class.java)
                else -> {
                    // Any other origin, including "null" from a missing extra, goes to Launcher
                    // with credentials and origin attached.
                    intent = Intent(this@HelpScreen, Launcher::class.java)
                    // Assigning intent calls setIntent, so getIntent() returns the new Launcher
                    // intent and these extras travel with it; accOrg leaves under EXTRA_ORG_CODE,
                    // not the key it arrived on.
                    getIntent().putExtra("EXTRA_USER_NAME", userName)
                    getIntent().putExtra("EXTRA_PASSWORD", passWord)
                    getIntent().putExtra("EXTRA_ORIGIN", origin)
                    getIntent().putExtra("EXTRA_ORG_CODE", accOrg)
                }
            }
            startActivity(intent)
            // finish drops the help screen from the back stack; the override then applies the
            // slide animations to this switch.
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

}
