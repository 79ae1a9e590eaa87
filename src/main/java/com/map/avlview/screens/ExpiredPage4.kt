/*
 * Shows the details of a subscription renewal and lets the user open its invoice or return to
 * Launcher. The details come from the shared list SharedUtilityFunctions.gSubscriptions at
 * position mypayments.renewIndex. On creation the screen inflates the layout and binds its views.
 * If SharedUtilityFunctions.pvtToken is non-empty it fills in the values; otherwise startScreens
 * sends the user to NoInternetPage, Launcher or LoginUserName. The stored "userinfo" preference is
 * split on '~' into the user name and password passed to Launcher as extras, and exceptions in
 * each setup and click method are caught and dropped.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.services.RenewalController
import com.map.avlview.utils.GeneralUtil
import java.util.Locale

class ExpiredPage4 : AppCompatActivity() {


    lateinit var txtSelPlan: TextView
    lateinit var txtSelRate: TextView
    lateinit var txtRate: TextView
    lateinit var txt_curCode: TextView
    lateinit var btnNext: Button
    lateinit var llDownload: LinearLayout
    lateinit var txt_Sub_No: TextView
    /**
     * Bound to the main looper so the delayed navigation in startScreens runs on the UI thread;
     * onDestroy clears its pending callbacks.
     */
    val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_expired_page4)
            initControls()
            // initControls has to run first because initValues reads the lateinit views, and
            // reading an unset one throws.
            if (SharedUtilityFunctions.pvtToken != "")
                initValues()
            else
                startScreens()
        }
        catch (ex: Exception){
        }

    }

    /**
     * Binds the views and wires both click listeners; if an id is missing from the layout, the
     * remaining fields stay unset and the error is swallowed.
     */
    fun initControls() {
        try {
            txtSelPlan = findViewById<TextView>(R.id.txtSelPlan)
            txtSelRate = findViewById<TextView>(R.id.txtSelRate)
            txtRate = findViewById<TextView>(R.id.txtRate)
            txt_curCode = findViewById<TextView>(R.id.txt_curCode)
            btnNext = findViewById<Button>(R.id.btnNext)
            llDownload = findViewById<LinearLayout>(R.id.llDownload)
            txt_Sub_No = findViewById<TextView>(R.id.txt_Sub_No)



            btnNext.setOnClickListener { view ->

                btnNext_Click()
            }
            llDownload.setOnClickListener { view ->

                btnDownload_Click()
            }


        }
        catch (ex: Exception){
        }

    }

    fun initValues() {
        try {
            // A renewIndex of -1 means no subscription is chosen, so the layout's default texts
            // stay; an index outside the list throws, and any fields already set stay as they are.
            if (mypayments.renewIndex != -1) {
                txtSelPlan.text = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.plan ?: ""
                txtSelRate.text = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.getDisplayQtyInvoice(this) ?: ""
                // Uses the default locale, so an amount of 12.5 shows as "12.50", or "12,50" where
                // a comma is the decimal separator.
                txtRate.text = String.format("%.2f", mypayments.amountPayable)
                txt_curCode.text = " " + (SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.currency ?: "")
                txt_Sub_No.text = "Sub: #" + (SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.subscriptionId ?: "")
            }
        }
        catch (ex: Exception){
        }

    }

    fun btnNext_Click(){
        try {
            val sharedPref: SharedPreferences = this.getSharedPreferences(
                ConstantValues.PREF_DEFAULT,
                ConstantValues.PRIVATE_MODE
            )
            val editor: SharedPreferences.Editor = sharedPref.edit()
            val cu = sharedPref.getString("userinfo", "")

            var username = ""
            var password = ""
            // Resets the "sub_check_success" flag to "N" before returning to Launcher.
            editor.putString("sub_check_success","N")
            editor.apply()
            val accountOrg = sharedPref.getString("accorg", "")

            if(!cu.isNullOrEmpty()) {
                // The value is trimmed and then split, so "bob~pw" gives user "bob" and password
                // "pw"; parts after the second are ignored, and fewer than two parts leave both
                // empty.
                val split = cu.trim().split('~')

                if (split.size >= 2) {
                    username = split[0]
                    password = split[1]
                }
            }

            // Assigns the activity's own intent property rather than a local variable, and the
            // same happens in the other navigation methods.
            intent=Intent(this, Launcher::class.java)
            intent.putExtra("EXTRA_USER_NAME", username);
            intent.putExtra("EXTRA_PASSWORD", password);
            intent.putExtra("EXTRA_ORG_CODE", accountOrg);
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

        }
        catch (ex: Exception)
        {

        }
    }

    fun btnDownload_Click(){
        try {
            // Only a non-empty path is used, so nothing happens when no invoice path has been set.
            val invoicePath=RenewalController.Factory.invoicePath
            if(!invoicePath.isNullOrEmpty()) {
                val uri: Uri = Uri.parse(RenewalController.Factory.invoicePath)
                // ACTION_VIEW lets the system pick an app for the URI; if none can handle it, the
                // exception is caught and the screen stays.
                intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }

        }
        catch (ex: Exception)
        {

        }
    }

    fun startScreens(){
        try {
            // Without a network the user goes to NoInternetPage and this screen closes.
            if(!GeneralUtil.Factory_2.isNetworkAvailable(this)) {


                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }
            else {

                val sharedPref: SharedPreferences = this.getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    Context.MODE_PRIVATE
                )
                //Set the language for the first time.
                val sharedLang: SharedPreferences = this.getSharedPreferences(
                    ConstantValues.PREF_LANG,
                    Context.MODE_PRIVATE
                )
                val setlang = sharedLang.getString("lang", "")
                SharedUtilityFunctions.lang=setlang
                // Falls back to "GB" when no country code has been stored.
                SharedUtilityFunctions.langCountryCode=sharedLang.getString("countrycode","GB")
                val cu = sharedPref.getString("userinfo", "")
                val accountOrg = sharedPref.getString("accorg", "")
                if (!cu.isNullOrEmpty()) {
                    val split = cu.split("~")
                    // This path needs exactly two parts and does not trim, unlike btnNext_Click,
                    // which accepts two or more parts after trimming.
                    if (split.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", split[0]);
                        intent.putExtra("EXTRA_PASSWORD", split[1]);
                        intent.putExtra("EXTRA_ORG_CODE", accountOrg);
                        finish()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        // A malformed "userinfo" is cleared before going to login; apply and
                        // commit both write the same empty value.
                        val editor: SharedPreferences.Editor = sharedPref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // The language is stored only when none is saved yet.
                    if (setlang.isNullOrEmpty()) {
                        val editor: SharedPreferences.Editor = sharedLang.edit()
                        val loc = Locale.getDefault().language
                        // Keeps the device language if it is ar, fr, es or zh; any other language
                        // is stored and used as "en".
                        if (loc == "ar" || loc == "fr" || loc == "es" || loc == "zh") {
                            editor.putString("lang", loc)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang=loc

                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang="en"
                        }
                    }
                    // Waits 1000 ms before opening LoginUserName; if the screen is destroyed
                    // first, onDestroy removes this callback, so the navigation never runs.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)

                    }, 1000)
                }
            }

        }
        catch (ex: Exception)
        {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
