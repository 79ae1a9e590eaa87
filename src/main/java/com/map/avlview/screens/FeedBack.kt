/*
 * Collects free-text feedback, sends it through the UserService view model, and shows a dialog
 * when the view model's strFeedback value changes. onCreate sets up the views in initControls,
 * then registers the result observer only when SharedUtilityFunctions.pvtToken is non-empty;
 * otherwise startScreens sends the user to a no-internet page, to Launcher with stored
 * credentials, or to the login screen. Submitting blanks the button label and shows the spinner,
 * and the observer restores both. Leaving by the toolbar arrow or by back opens the screen chosen
 * by the EXTRA_ORIGIN extra.
 */
package com.map.avlview.screens

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import java.util.Locale

class FeedBack : AppCompatActivity() {

    /**
     * viewModels() ties this instance to the activity, so it survives configuration changes, and
     * its strFeedback LiveData is the one initObserve listens to.
     */
    private val viewModel: UserService by viewModels()

    lateinit var btnSubmit: Button
    lateinit var  pbSpinner: ProgressBar
    lateinit var  txtFeedback: EditText
    /**
     * Filled from the EXTRA_ORIGIN extra in initControls; "ALERTS" and "INFOVIEW" each pick a
     * return screen, and any other value, including the empty default, leads to Dashboard.
     */
    var origin: String=""
    /**
     * Bound to the main looper so the delayed runnable from startScreens runs on the UI thread,
     * where startActivity and finish are called.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try
        {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_feed_back)
            initControls()
            // When pvtToken is empty the result observer is never registered, and startScreens
            // moves the user to another screen.
            if(SharedUtilityFunctions.pvtToken != "") {
                initObserve()
            }else
            {
                startScreens()
            }
        }catch (ex:Exception)
        {
        }
    }
    /**
     * Must run before initObserve or btnSubmit_Click, because the lateinit views are assigned here
     * and reading them earlier throws.
     */
    fun initControls()
    {
        try
        {
            var toolBar = findViewById<Toolbar>(R.id.toolbarFeedback) //toolbar
            toolBar!!.setTitleTextColor(Color.BLACK)
            toolBar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolBar)
            getSupportActionBar()?.setDisplayShowTitleEnabled(false)
            toolBar.setTitle("")
            toolBar.setSubtitle("")
            toolBar.setNavigationOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View)
                {
                    toolbar_NavigationClick()
                }
            })

            val b: Bundle? = intent.getExtras()
            if (b != null)
            {
                // String.valueOf turns a missing key into the text "null", which matches neither
                // known origin and so falls through to Dashboard.
                origin = java.lang.String.valueOf(b.get("EXTRA_ORIGIN"))
            }


            txtFeedback = findViewById(R.id.txtFeedback)
            btnSubmit = findViewById(R.id.btnSubmit)
            pbSpinner = findViewById(R.id.pbSpinner)
            // Hidden until a submission is in progress; INVISIBLE keeps the spinner's layout
            // space, so the form does not shift when it appears.
            pbSpinner.visibility = View.INVISIBLE

            btnSubmit.setOnClickListener(object : View.OnClickListener
            {
                override fun onClick(v: View)
                {
                    btnSubmit_Click()
                }
            })

        }catch (ex: java.lang.Exception){}
    }
    fun initObserve()
    {
        // Observing with this activity as the lifecycle owner delivers results only while the
        // screen is active and drops the observer when it is destroyed.
        viewModel.strFeedback.observe(this, object : Observer<String?>
        {
            override fun onChanged(flag: String?)
            {
                // A null value shows no dialog, but the spinner and button label below are still
                // reset.
                if (flag != null)
                {
                    // Only the exact value "S" counts as success; any other non-null value shows
                    // the failure message.
                    if (flag.equals("S"))
                    {
                        var title: String = ""
                        var content: String = resources.getString(R.string.lang_feedbackemail_msg)
                        var sOk = resources.getString(R.string.lang_ok)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(this@FeedBack, title, content, sOk)
                        // Only success clears the text box; on failure the typed feedback stays so
                        // it can be sent again.
                        txtFeedback.setText("")


                    }
                    else
                    {
                        var title: String = ""
                        var content: String = resources.getString(R.string.lang_feedback_failed)
                        var sOk = resources.getString(R.string.lang_ok)
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(this@FeedBack, title, content, sOk)
                    }
                }
                pbSpinner.visibility = View.INVISIBLE
                btnSubmit.setText(resources.getString(R.string.lang_send))
            }
        })
    }
    /**
     * Replaces the activity's own intent property with the return screen, starts it, then finishes
     * this screen so it leaves the back stack.
     */
    fun toolbar_NavigationClick()
    {
        if (origin == "ALERTS")
        {
            intent = Intent(this, AlertsVehiclelist::class.java)
        }
        else if (origin == "INFOVIEW")
        {
            intent = Intent(this, MapInfoLive::class.java)
        }
        else
        {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        // Called after startActivity and finish so the slide animation applies to this switch.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }


    fun btnSubmit_Click()
    {
        try
        {
            val strFeedback: String = txtFeedback.text.toString()
            // Only an empty string is refused; text of spaces such as "   " is not empty and is
            // sent.
            if (strFeedback.isEmpty())
            {

                var title: String = ""
                var content: String = resources.getString(R.string.lang_feedbacktooltip)
                var sOk = resources.getString(R.string.lang_ok)
                GeneralUtil.Factory_2.ShowAlertDialogOnError(this@FeedBack, title, content, sOk)
            }
            else if (GeneralUtil.Factory_2.isNetworkAvailable(this))
            {

                // Blanking the label and showing the spinner mark the request as in flight; the
                // observer in initObserve undoes both when a result arrives.
                btnSubmit.setText("")
                pbSpinner.visibility = View.VISIBLE
                viewModel.updateFeedback(strFeedback)

            }
            else
            {
                // With no network this screen closes and NoInternetPage opens, so any typed
                // feedback is lost.
                intent = (Intent(this, NoInternetPage::class.java))
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch (ex:Exception)
        {

        }
    }
    /**
     * After the default back handling, routes by origin the same way as toolbar_NavigationClick.
     */
    override fun onBackPressed()
    {
        super.onBackPressed()
        if (origin == "ALERTS")
        {
            intent = Intent(this, AlertsVehiclelist::class.java)
        }
        else if (origin == "INFOVIEW")
        {
            intent = Intent(this, MapInfoLive::class.java)
        }
        else
        {
            intent = Intent(this, Dashboard::class.java)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
    /**
     * Reads saved language and login data from shared preferences and picks the next screen; every
     * branch ends by opening another activity.
     */
    fun startScreens()
    {
        try {
            if (GeneralUtil.Factory_2.isNetworkAvailable(this) == false)
            {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            else
            {
                val pref: SharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val prefLang: SharedPreferences = getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val savedLang: String? = prefLang.getString("lang", "")
                SharedUtilityFunctions.lang = savedLang
                // Falls back to "GB" when no country code has been stored.
                SharedUtilityFunctions.langCountryCode = (prefLang.getString("countrycode", "GB"))
                val userinfo: String? = pref.getString("userinfo", "")
                val accorg: String? = pref.getString("accorg", "")
                if (!userinfo.isNullOrEmpty())
                {
                    // userinfo holds two "~"-separated fields: "name~secret" splits into ["name",
                    // "secret"], passed as the user name and password extras; "a~b~c" gives three
                    // parts and takes the else branch.
                    val strUserInfo = userinfo.split("~").toTypedArray()
                    if(strUserInfo.size == 2)
                    {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", strUserInfo[0])
                        intent.putExtra("EXTRA_PASSWORD", strUserInfo[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                    else
                    {
                        // With any part count other than two, the stored userinfo is blanked and
                        // the user goes to LoginUserName.
                        val editor: SharedPreferences.Editor = pref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
                else
                {
                    // On a first run with no saved language, the device language is kept if it is
                    // ar, fr, es or zh; any other value, such as "de", is saved as "en".
                    if ((savedLang.isNullOrEmpty()))
                    {
                        val editor: SharedPreferences.Editor = prefLang.edit()
                        val lang: String = Locale.getDefault().language
                        if (lang == "ar" || lang == "fr" || lang == "es" || lang == "zh")
                        {
                            editor.putString("lang", lang)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = lang
                        }
                        else
                        {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    /*CREATE HANDLER TO DELAY THE EVENT*/
                    handler.postDelayed(object : Runnable
                    {
                        override fun run()
                        {
                            intent = Intent(this@FeedBack, LoginUserName::class.java )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        }
                    }, 1000)
                }
            }
        }catch (ex:Exception){}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
