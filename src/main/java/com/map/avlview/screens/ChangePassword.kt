/*
 * Lets a signed-in user choose a new password, checks it on the device and sends it through the
 * UserService view model, then reacts to the result that model publishes. A tap on the update
 * button validates both fields, swaps the button label for a spinner and a progress dialog, and
 * calls resetPwd. The strResetPwd observer later shows the outcome, restores the button and closes
 * the dialog a second later. Leaving the screen clears the session token and stored user fields
 * and returns to LoginUserName. One main-thread handler carries all delayed work, so onDestroy can
 * cancel it.
 */
package com.map.avlview.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService

/**
 * The views are lateinit and bound in initControls, so no other method may touch them before
 * onCreate has run it.
 */
class ChangePassword : AppCompatActivity() {
    /**
     * Activity-scoped view model, so it outlives a configuration change and its LiveData hands the
     * last result to the observer of a recreated screen.
     */
    private val viewModel by viewModels<UserService>()
    /**
     * Shared by dismissProgress and the delayed navigation in startScreens; onDestroy empties it.
     */
    val handler = Handler(Looper.getMainLooper())

    // Password screen elements
    lateinit var edtNewPwd: EditText
    lateinit var edtConfirmPwd: EditText
    lateinit var btnUpdatePwd: Button

    lateinit var pbSpinner: ProgressBar
    /**
     * Assigned only in showProgress, so a direct dismiss must run after showProgress has been
     * called.
     */
    lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception while inflating or wiring the views is caught and dropped, leaving the
        // screen as far as setup got.
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_change_password)

            initControls()

            // Observation starts after initControls because the observer writes to pbSpinner and
            // btnUpdatePwd, which must be bound first.
            initObserve()
        } catch (e: Exception) {

        }

    }

    @SuppressLint("SetTextI18n")
    fun initControls() {
        try {
            // The toolbar serves only as a back control: its title is turned off and blanked, and
            // its navigation icon runs toolbar_NavigationClick.
            val toolbar_goback: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar_goback)
            toolbar_goback.setTitleTextColor(Color.BLACK);
            toolbar_goback.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar_goback)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar_goback.title = ""
            toolbar_goback.subtitle = ""
            edtNewPwd = findViewById(R.id.edtNewPwd)
            edtConfirmPwd = findViewById(R.id.edtConfirmPwd)
            btnUpdatePwd = findViewById(R.id.btnUpdatePwd)
            pbSpinner = findViewById(R.id.pbSpinner)

            // Stays hidden until a request starts; INVISIBLE keeps its layout space.
            pbSpinner.visibility = View.INVISIBLE

            btnUpdatePwd.setOnClickListener { v ->
                btnUpdatePwd_Click()
            }

            toolbar_goback.setNavigationOnClickListener { toolbar_NavigationClick() }

        } catch (e: Exception) {
        }
    }

    fun initObserve() {
        // Only non-null values are handled. Empty means a server error, "S" after trimming means
        // success and "E" means wrong password; any other text shows no dialog but still resets
        // the button. For example " S\n" trims to "S" and opens the success alert.
        viewModel.strResetPwd.observe(this, Observer { value ->
            if(value != null){
                if (value.isEmpty()) {
                    val strServerErr:String = resources.getString(R.string.lang_server_error)
                    val strOkay:String = resources.getString(R.string.lang_ok)

                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, "",strServerErr, strOkay)
                } else {
                    // success
                    if (value.trim() == "S") {
                        // success.
                        showSuccessAlert()
                    } else if(value.trim() == "E"){
                        // Failure
                        val strWrongPwd:String = resources.getString(R.string.lang_wrong_pwd)
                        val strOkay:String = resources.getString(R.string.lang_ok)

                        GeneralUtil.Factory_2.ShowAlertDialogOnError(this, "", strWrongPwd, strOkay)
                    }
                }


                // Runs for every non-null result, undoing the spinner and blank label set by
                // btnUpdatePwd_Click.
                pbSpinner.visibility = View.INVISIBLE
                btnUpdatePwd.setText(resources.getString(R.string.lang_update_no_update))

                dismissProgress()
            }
        })
    }

    /**
     * Ends the session: the in-memory token and the stored userId and fName are blanked before
     * LoginUserName starts, so that screen opens with no signed-in user.
     */
    fun toolbar_NavigationClick() {
        try{
            intent = Intent(this, LoginUserName::class.java)
            this.finish()
            SharedUtilityFunctions.pvtToken = ""

            val sharedPref: SharedPreferences = this.getSharedPreferences(
                ConstantValues.PREF_DEFAULT,
                Context.MODE_PRIVATE
            );
            val editor = sharedPref.edit();
            editor.putString("userId", "");
            editor.putString("fName", "");
            editor.apply();

            startActivity(intent)
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        } catch(e:Exception){}
    }

    /**
     * Each check returns early on failure, in this order: network, a non-empty new password, a
     * non-empty confirmation, then an exact match. Only when all pass is the request sent.
     */
    fun btnUpdatePwd_Click() {
        try {
            // check the availability of internet
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                // Without a network this screen is finished and replaced by NoInternetPage rather
                // than showing an error.
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                if (edtNewPwd.getText().isNullOrEmpty()) {

                    val strPwdMust:String = resources.getString(R.string.lang_pwd_must)
                    val strOkay:String = resources.getString(R.string.lang_ok);
                    // If the vibrator lookup yields null, the !! throws and the catch at the end
                    // shows the server error dialog in place of the validation message.
                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator?
                    if (v!!.hasVibrator()) {
                        // Vibrate for 200 milliseconds
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            v.vibrate(200)
                        }
                    }
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, "", strPwdMust, strOkay)

                    return
                }

                if (edtConfirmPwd.getText().isNullOrEmpty()) {

                    val strConfirmPwdMust:String = resources.getString(R.string.lang_confirm_new_pwd_proceed)
                    val  strOkay:String = resources.getString(R.string.lang_ok);

                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator?
                    if (v!!.hasVibrator()) {
                        // Vibrate for 200 milliseconds
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                        } else {
                            v.vibrate(200)
                        }
                    }
                    GeneralUtil.Factory_2.ShowAlertDialogOnError(this, "",strConfirmPwdMust, strOkay)

                    return
                }

                if (!edtNewPwd.getText().isNullOrEmpty() && !edtConfirmPwd.getText().isNullOrEmpty()) {
                    val strConfirmPwd:String = edtConfirmPwd.getText().toString()
                    val strNewPwd:String = edtNewPwd.getText().toString()

                    // The comparison is exact and case-sensitive with no trimming, so "abc " and
                    // "abc" count as different.
                    if (strConfirmPwd != strNewPwd) {
                        val strPwdNotMatch:String = resources.getString(R.string.lang_pwd_do_not_match)
                        val strOkay:String = resources.getString(R.string.lang_ok)

                        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator?
                        if (v!!.hasVibrator()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                v.vibrate(200)
                            }
                        }
                        GeneralUtil.Factory_2.ShowAlertDialogOnError(
                            this,
                            "",
                            strPwdNotMatch,
                            strOkay
                        )
                        return
                    }
                }

                // The blank label lets the spinner stand in for it until the observer restores the
                // text.
                btnUpdatePwd.setText("")
                pbSpinner.visibility = View.VISIBLE

                val strUpdatePwd:String = resources.getString(R.string.lang_updating_pwd)
                showProgress(strUpdatePwd)

                val sharedPref: SharedPreferences = this.getPreferences(ConstantValues.PRIVATE_MODE)

                // With a token the new password is sent, and the reply arrives later through
                // strResetPwd.
                if(SharedUtilityFunctions.pvtToken != "") {
                    viewModel.resetPwd(edtNewPwd.getText().toString())
                }else{
                    // The progress dialog shown just above is closed at once because no request
                    // will come back to close it.
                    dialog.dismiss()
                    startScreens()
                }
            }
        } catch (e: Exception) {
            // Exceptions from the steps above land here; the progress dialog closes a second later
            // and a server error alert appears.
            dismissProgress()
            val strServerErr:String = resources.getString(R.string.lang_server_error)
            val  strOkay:String = resources.getString(R.string.lang_ok)
            GeneralUtil.Factory_2.ShowAlertDialogOnError(this, "",strServerErr, strOkay)
        }
    }

    /**
     * Cancelable alert whose OK button runs toolbar_NavigationClick, so confirming success also
     * signs the user out.
     */
    fun showSuccessAlert(){
        val strSuccess:String = resources.getString(R.string.lang_pwd_updated)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setCancelable(true)
        dialogBuilder.setTitle("")
        dialogBuilder.setMessage(strSuccess)
        dialogBuilder.setPositiveButton(
            resources.getString(R.string.lang_ok),
            DialogInterface.OnClickListener { dialog, whichButton ->
                toolbar_NavigationClick();
            })
        dialogBuilder.show()
    }

    /**
     * Replaces the dialog field on every call, so later dismissals reach only the most recent
     * dialog.
     */
    fun showProgress(msg:String){
        dialog = GeneralUtil.Factory_2.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // Runs one second later on the main thread. A result redelivered to a recreated screen
        // finds no dialog from showProgress, and there is then nothing to close.
        handler.postDelayed({
            if (::dialog.isInitialized) dialog.dismiss()
        }, 1000)
    }

    /**
     * super.onBackPressed finishes the activity first; the navigation handler then still clears
     * the session and opens the login screen.
     */
    override fun onBackPressed() {
        super.onBackPressed();
        toolbar_NavigationClick()
    }

    /**
     * Routes from saved preferences when no token is held, after copying the saved language and
     * country code into SharedUtilityFunctions. A stored "userinfo" of two parts goes to Launcher,
     * a malformed one is wiped and leads to login, and none leads to login after one second.
     */
    fun startScreens() {
        try {
            //check the availability of internet
            if (!GeneralUtil.Factory_2.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val sharedPref: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val sharedPreferences: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                var lang: String? = sharedPreferences.getString(
                    "lang",
                    ""
                )
                SharedUtilityFunctions.lang = lang
                // Falls back to "GB" when no country code was saved.
                SharedUtilityFunctions.langCountryCode = sharedPreferences.getString(
                    "countrycode",
                    "GB"
                )


                var userInfo: String? = sharedPref.getString("userinfo","")
                var orgInfo: String? = sharedPref.getString("accorg","")

                if(!userInfo.isNullOrEmpty()) {
                    // split the string by ~ symbol
                    val userInfoArray: List<String> = userInfo.split("~")
                    if(userInfoArray.size==2){
                        intent = Intent(this, Launcher::class.java)
                        // CLEAR_TOP closes activities above an existing Launcher in the task
                        // instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInfoArray.get(0))
                        intent.putExtra("EXTRA_PASSWORD", userInfoArray.get(1))
                        // Passed as stored, which is an empty string when "accorg" was never
                        // saved.
                        intent.putExtra("EXTRA_ORG_CODE", orgInfo)
                        this.finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }else {
                        val editor: SharedPreferences.Editor = sharedPref.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()

                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }else{
                    // A language is chosen only when none is saved: the device language is kept if
                    // it is ar, fr, es or zh, so a device set to de stores en.
                    if (lang.isNullOrEmpty()) {
                        //Set the application default language into session
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        val deviceLanguage: String = java.util.Locale.getDefault().language
                        if (deviceLanguage == "ar" ||
                            deviceLanguage == "fr" ||
                            deviceLanguage == "es" ||
                            deviceLanguage == "zh"
                        ) {
                            editor.putString("lang", deviceLanguage)
                            editor.apply()
                            editor.commit()

                            SharedUtilityFunctions.lang = deviceLanguage
                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()

                            SharedUtilityFunctions.lang = "en"
                        }
                    }

                    // Navigation waits one second on the shared handler; if the activity is
                    // destroyed first, onDestroy cancels it.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        this.finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
