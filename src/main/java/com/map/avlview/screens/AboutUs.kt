/*
 * Shows an about screen with four social-media icons and a close button in the toolbar. The screen
 * is built by setting the layout direction, inflating the layout, wiring the icon and toolbar
 * listeners, and then reading the origin extra. The close button and the back key both use that
 * origin string to choose which screen to relaunch. Each icon passes a fixed web address to
 * gotoSocialMedia, which opens it in an outside viewer when a network is available and otherwise
 * swaps this screen for the no-internet page. Exceptions in every step are caught and dropped.
 */
package com.map.avlview.screens

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil

class AboutUs : AppCompatActivity() {
    lateinit var imgFaceBook : ImageView
    lateinit var imgTwitter : ImageView
    lateinit var imgGooglePlus : ImageView
    lateinit var imgLinkedin : ImageView
    /**
     * Tag of the screen that launched this one; it stays empty when no extras arrive, which sends
     * navigation to Dashboard.
     */
    var origin = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Runs before setContentView, so it acts before any view is inflated.
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_about_us)
            // Must follow setContentView because findViewById needs the inflated layout;
            // initControls catches its own errors, so initValues still runs if it fails.
            initControls()
            initValues()
        } catch (e: Exception) {

        }
    }

    fun initControls() {
        try {
            val toolbar = findViewById<View>(R.id.toolbarAboutus) as Toolbar
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_close)
            setSupportActionBar(toolbar)
            // Hides the action bar title; the toolbar's own title and subtitle are blanked too.
            if (supportActionBar != null) supportActionBar!!.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""



            imgFaceBook = findViewById(R.id.imgFaceBook)
            imgTwitter = findViewById(R.id.imgTwitter)
            imgGooglePlus = findViewById(R.id.imgGooglePlus)
            imgLinkedin = findViewById(R.id.imgLinkedin)

            imgFaceBook.setOnClickListener{btnFaceBook_Click()}
            imgTwitter.setOnClickListener{btnTwitter_Click()}
            imgGooglePlus.setOnClickListener{btnGooglePlus_Click()}
            imgLinkedin.setOnClickListener{btnLinkedin_Click()}
            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }

        } catch (e: Exception) {

        }
    }

    fun initValues() {
        try {
            val extras = intent.extras
            if (extras != null) {

                // A missing key yields null, and toString turns it into the text "null", which
                // matches neither origin, so Dashboard is chosen.
                origin = extras["EXTRA_ORIGIN"].toString()

            }


        } catch (e: Exception) {

        }
    }

    // Returns to the screen that opened this one
    fun toolbar_NavigationClick() {
        try{
        // "ALERTS" reopens AlertsVehiclelist and "INFOVIEW" reopens MapInfoLive; any other value,
        // including "" or "null", reopens Dashboard.
        if (origin.equals("ALERTS")) {
            intent = Intent(this, AlertsVehiclelist::class.java)

        }
        else if (origin.equals("INFOVIEW")) {
            intent = Intent(this, MapInfoLive::class.java)

        }
        else{
        intent = Intent(this, Dashboard::class.java)
        }
        // Finishing before starting the next screen keeps this screen off the back stack.
        finish()
          startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
        catch (e:Exception)
        {

        }
    }

    /**
     * Each icon handler only supplies its address; the network check and the launch happen in
     * gotoSocialMedia.
     */
    fun btnFaceBook_Click()
    {
        try
        {
            gotoSocialMedia("https://m.facebook.com/examplecompany")
        }
        catch (e:Exception)
        {

        }
    }

    fun btnTwitter_Click()
    {
        try
        {
            gotoSocialMedia("https://mobile.twitter.com/examplecompany")
        }
        catch (e:Exception)
        {

        }
    }

    fun btnGooglePlus_Click()
    {
        try
        {
            gotoSocialMedia("http://google.com/+examplecompany")
        }
        catch (e:Exception)
        {

        }
    }

    fun btnLinkedin_Click()
    {
        try
        {
            gotoSocialMedia("http://www.linkedin.com/company/examplecompany?trk=cws-btn-overview-0-0")
        }
        catch (e:Exception)
        {

        }
    }

    fun gotoSocialMedia(url:String) {

        // With no network this screen is closed and replaced by NoInternetPage, so returning from
        // that page does not land here.
        if (!GeneralUtil.isNetworkAvailable(this)) {
            intent = Intent(this, NoInternetPage::class.java)
            finish()
           startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } else {
            // With ACTION_VIEW on a web Uri, the system picks a browser or matching app; if none
            // exists, startActivity throws and the calling click handler's catch absorbs it.
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)

        }
    }
    override fun onBackPressed()
    {
        // Runs first and by default finishes this activity; the code below still launches the
        // origin screen.
        super.onBackPressed()
        try
        {
            if (origin.equals("ALERTS")) {
                intent = Intent(this, AlertsVehiclelist::class.java)


            }
            else if (origin.equals("INFOVIEW")) {
                intent = Intent(this, MapInfoLive::class.java)

            }
            else{
            intent = Intent(this, Dashboard::class.java)
            }
          startActivity(intent)
            finish()
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
        catch (e:Exception)
        {

        }
    }
}
