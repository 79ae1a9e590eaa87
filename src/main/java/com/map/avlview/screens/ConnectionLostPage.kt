/*
 * Shows a connection-lost screen whose tappable "try again" text sends the user on, after a short
 * delay, according to network state and saved login. onCreate sets the layout direction before
 * inflating the layout, then initControls builds the styled link text and attaches
 * btnRefresh_Click to its click. Without a network the user goes to NoInternetPage. With a
 * network, a stored userinfo leads to Launcher marked as a reconnect; otherwise the user goes to
 * LoginUserName. Back also leads to LoginUserName.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil

class ConnectionLostPage : AppCompatActivity() {

    var userInfo = ""
    companion object{
        var connLostCount = 0
    }

    lateinit var llRefresh:LinearLayout
    lateinit var txtRefresh:TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_connection_lostpage)
            initControls()
        }catch (ex:java.lang.Exception){}
    }

    fun initControls(){
        try {
            llRefresh = findViewById(R.id.llRefresh)
            txtRefresh = findViewById(R.id.txtRefresh)

            val formattedString = getFormattedText()
            // FROM_HTML_MODE_LEGACY exists only from Android N; older versions use the
            // one-argument form instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtRefresh.text = Html.fromHtml(formattedString, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                txtRefresh.text = Html.fromHtml(formattedString)
            }

            txtRefresh.setOnClickListener(object  :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The click runs btnRefresh_Click 500 ms later on the main thread. Each tap
                    // within that window queues its own call.
                    Handler(Looper.getMainLooper()).postDelayed({
                        btnRefresh_Click()
                    }, 500)
                }
            })
        }catch (ex:java.lang.Exception){}
    }

    private fun getFormattedText(): String {
        try {
            val lang = SharedUtilityFunctions.lang
            // For Arabic the link comes first and the trailing lang_again text is left out. Other
            // languages get grey lead-in text, then the blue underlined link, then grey
            // lang_again.
            return if (lang == "ar") {
                "<u><font color=#008eff>" + resources.getString(R.string.lang_andtryagainlink) + "</font></u><font color=#a3a3a3> " + resources.getString(R.string.lang_andtryagain) + "</font> "
            } else {
                "<font color=#a3a3a3>" + resources.getString(R.string.lang_andtryagain) + "</font> <u><font color=#008eff>" +
                        resources.getString(R.string.lang_andtryagainlink) +
                        "</font></u><font color=#a3a3a3> " + resources.getString(R.string.lang_again) + "</font>"
            }
        }catch (ex:java.lang.Exception){}
        // This line is reached only if building the HTML throws, for example on a missing string
        // resource. The plain text then shows without colour or underline.
        return "and try again"
    }

    fun btnRefresh_Click(){

        try {
            if (!GeneralUtil.Factory.isNetworkAvailable(this)) {   //If No internet - Go to NoInternet Page
                intent = Intent(this, NoInternetPage::class.java)
                // finish() before startActivity takes this page off the back stack, so pressing
                // Back on the next screen does not return here.
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {     //if Internet is available - continue with stored credentials
                // from Preference
                val preferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                userInfo = preferences.getString("userinfo", "").toString()
                // Only a non-empty saved userinfo counts as stored credentials. Launcher is then
                // started with EXTRA_CONN_LOST set to "Y".
                if (userInfo.isNotEmpty()) { //Check credentials exists or not
                    intent = Intent(this, Launcher::class.java)
                    intent.putExtra("EXTRA_CONN_LOST", "Y")
                } else { //otherwise login page
                    intent = Intent(this, LoginUserName::class.java)
                }

                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }
        catch (ex:Exception){ }
    }

    override fun onBackPressed() {
        // After the default back handling, the page is finished and LoginUserName is started, so
        // Back always leads to the login screen.
        super.onBackPressed()
        intent = Intent(this, LoginUserName::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

}
