/*
 * Runs the one-time-code step of a password reset: on create it either asks the view model for a
 * code or, when SharedUtilityFunctions.pvtToken is empty, routes the user onward from saved
 * preferences. The code request returns through the getOTPSendDetails observer. That observer
 * copies the code and mail-server settings into this activity's fields and then asks the view
 * model to mail the message. The four single-digit boxes are joined and passed to verifyPassword,
 * whose answer arrives on strVerifyPwd and either opens ChangePassword or clears the boxes. One
 * main-thread handler carries the delayed dialog dismissals and the delayed navigation, and
 * onDestroy empties it.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.OTPSendDetails
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import java.util.Locale

class OTPVerification : AppCompatActivity() {

    /**
     * Obtained through the viewModels delegate, so the same UserService instance survives
     * configuration changes and its LiveData is observed with this activity as lifecycle owner.
     */
    private val viewModel: UserService by viewModels()

    lateinit var txtmessage: TextView
    lateinit var txtotp0: EditText
    lateinit var txtotp1: EditText
    lateinit var txtotp2: EditText
    lateinit var txtotp3: EditText
    lateinit var btnVerify: Button
    lateinit var txtResend: TextView


    /**
     * Reassigned by every showProgress call; the delayed dismissal reads this field when it runs,
     * not when it is posted.
     */
    lateinit var dialog: AlertDialog
    /**
     * Bound to the main looper, so the posted dismissals and the delayed navigation in
     * startScreens run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Filled from the launching intent in initValues, shown masked in txtmessage and passed to
     * viewModel.sendEmail as the recipient.
     */
    var email: String? = ""
    /**
     * Compared with "PWD_EMAIL" in sendEmail to choose the message text.
     */
    var origin = ""
    /**
     * Set only by the getOTPSendDetails observer; btnVerify_Click does nothing while this is null.
     */
    var otp: String? = ""
    var emailsender_id: String? = ""
    lateinit var otpSendDetails: OTPSendDetails
    var sms_gate_way_url = ""
    /**
     * The fields down to SMTP_SERVER_SECURITY_PROTOCOL are copied from each OTPSendDetails
     * emission and passed unchanged to viewModel.sendEmail.
     */
    var email_signature: String? = ""
    var smtp_server_Host_name: String? = ""
    var smtp_server_port: String? = ""
    var smtp_server_user_name: String? = ""
    var smtp_server_password: String? = ""
    var smtp_server_from_email_id: String? = ""
    var SMTP_SERVER_SECURITY_PROTOCOL: String? = ""
    /**
     * Built in sendEmail as the localized text followed by a space and the code.
     */
    var msg: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        try {
            //Set the layout direction for the current language
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_otp_verification)

            // The order matters: initValues writes into txtmessage, which initControls assigns,
            // and the observers are registered before generateOTP issues the request whose reply
            // they handle.
            initControls()  //initializing views
            initObserve()   //initializing the observers
            initValues()    //initializing the values to views from bundle or global class

             //Start the OTP generation on the basis of the condition
            if (SharedUtilityFunctions.pvtToken != "") {
                generateOTP()
            } else {

                startScreens()  //Start the screen on the basis of the condition
            }

        } catch (ex: Exception) {
        }
    }

    fun initControls() {

        try {

            //Initialising the Toolbar
            val toolbar: Toolbar =
                findViewById<View>(R.id.toolbar_goback) as Toolbar
            toolbar.setTitleTextColor(Color.parseColor("#000000"))
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
            }
            toolbar.title = ""
            toolbar.subtitle = ""

            toolbar.setNavigationOnClickListener { v: View? ->
                toolbar_NavigationClick()
            }

            //initialising textviews
            txtmessage = findViewById(R.id.txtmessage)
            txtotp0 = findViewById(R.id.txtotp0)
            txtotp1 = findViewById(R.id.txtotp1)
            txtotp2 = findViewById(R.id.txtotp2)
            txtotp3 = findViewById(R.id.txtotp3)
            btnVerify = findViewById(R.id.btnVerify)
            txtResend = findViewById(R.id.txtResend)

            //setting the cursor of the otp to visible
            txtotp0.isCursorVisible = true

            // Each box's text watcher is given the box after it, with null for the last, and each
            // key listener below is given the box before it, with null for the first, chaining the
            // four boxes in both directions.
            txtotp0.addTextChangedListener(GenericTextWatcher(txtotp0, txtotp1))
            txtotp1.addTextChangedListener(GenericTextWatcher(txtotp1, txtotp2))
            txtotp2.addTextChangedListener(GenericTextWatcher(txtotp2, txtotp3))
            txtotp3.addTextChangedListener(GenericTextWatcher(txtotp3, null))

            //listening for the key events on the otp fields
            txtotp0.setOnKeyListener(GenericKeyEvent(txtotp0, null))
            txtotp1.setOnKeyListener(GenericKeyEvent(txtotp1, txtotp0))
            txtotp2.setOnKeyListener(GenericKeyEvent(txtotp2, txtotp1))
            txtotp3.setOnKeyListener(GenericKeyEvent(txtotp3, txtotp2))


            // Resending runs the same request as the first send, so the observer overwrites otp
            // and mails a new message.
            txtResend.setOnClickListener {

                //OTP resend click called here which will regenerate the otp

                //this will call the generate passwords and send on mail to the email address
                generateOTP()

            }

            btnVerify.setOnClickListener {

                //OTP verify click will validate the otp given by the end userID
                btnVerify_Click()

            }

        } catch (ex: Exception) {
        }
    }


    fun initObserve() {

        //OTP details from viewModel class
        viewModel.getOTPSendDetails().observe(this) { otpDetails ->

            if (otpDetails != null) {

                otpSendDetails = otpDetails

                if (otpSendDetails != null) {

                    //Setting the otp default senderid and signature

                    otp = otpSendDetails.otp.toString()
                    emailsender_id = otpSendDetails.email_sender_id
                    email_signature = otpSendDetails.email_signature

                    smtp_server_Host_name = otpSendDetails.serverHostName
                    smtp_server_port = otpSendDetails.serverPort
                    smtp_server_user_name = otpSendDetails.serverUserName
                    smtp_server_password = otpSendDetails.serverPassword
                    smtp_server_from_email_id = otpSendDetails.smtp_server_from_email_id
                    SMTP_SERVER_SECURITY_PROTOCOL = otpSendDetails.securityProtocol

                    sendEmail() //Will send email to the given email address of the user

                }

            }

        }


        viewModel.strSendEmail.observe(
            this
        ) { v -> }
        // Only the exact string "S" counts as success; any other text and a null value both show
        // the invalid-code alert, empty all four boxes and return focus to the first box.
        viewModel.strVerifyPwd.observe(
            this
        ) { result ->

            if (result != null) {

                //If the OTP is verified
                if (result == "S") {
                    intent = Intent(
                        this,
                        ChangePassword::class.java
                    )
                    startActivity(intent)

                    // Finishing after startActivity removes this screen from the back stack, so
                    // back from ChangePassword does not return to code entry.
                    finish()

                    overridePendingTransition(
                        R.anim.left_to_right,
                        R.anim.right_to_left
                    )

                } else {
                    val alertMessage =
                        resources.getString(R.string.lang_Invalid_otp)
                    val buttonText = resources.getString(R.string.lang_ok)
                    GeneralUtil.ShowAlertDialogOnError(
                        this,
                        "",
                        alertMessage,
                        buttonText
                    )
                    txtotp0.setText("")
                    txtotp1.setText("")
                    txtotp2.setText("")
                    txtotp3.setText("")
                    txtotp0.requestFocus()

                }
            } else {
                val alertMessage =
                    resources.getString(R.string.lang_Invalid_otp)
                val buttonText = resources.getString(R.string.lang_ok)
                GeneralUtil.ShowAlertDialogOnError(
                    this,
                    "",
                    alertMessage,
                    buttonText
                )
                txtotp0.setText("")
                txtotp1.setText("")
                txtotp2.setText("")
                txtotp3.setText("")
                txtotp0.requestFocus()

            }
        }
    }

    /**
     * Leaves the reset flow for LoginUserName; this activity finishes before the new one starts,
     * so back from the login screen does not come here.
     */
    fun toolbar_NavigationClick() {

        intent = Intent(
            this,
            LoginUserName::class.java
        )

        finish()

        startActivity(intent)
        overridePendingTransition(
            R.anim.left_to_right,
            R.anim.right_to_left
        )

    }

    fun initValues() {

        try {
            val extras = intent.extras
            if (extras != null) {
                // Building the value with a string template turns a missing extra into the text
                // "null" rather than a null value, so the null check below still passes.
                email = "${extras["EXTRA_CURR_EMAIL"]}"
                origin = "${extras["EXTRA_ORIGIN"]}"
            }

            val email = this.email
            if (email != null) {
                var maskedEmail: String? = getMaskedEmail(email)
                txtmessage.setText(
                    resources.getString(
                        R.string.lang_received_otp
                    ) + " " + maskedEmail
                )
            }
        } catch (ex: Exception) {
        }
    }


    fun getMaskedEmail(emailid: String): String {
        return try {
            val lastIndex = emailid.indexOf('@')
            var startMasking = emailid.length
            val builder =
                StringBuilder()
            for (c in emailid) {
                if (startMasking != emailid.length && startMasking > emailid.length - lastIndex) {
                    builder.append('*')
                } else {
                    builder.append(c)
                }
                startMasking--
            }
            builder.toString()
        } catch (ex: Exception) {
            emailid
        }
    }


    /**
     * Offline, this activity is replaced by NoInternetPage. Online, a progress dialog is shown and
     * the request issued, and the dialog is closed one second after the call, whenever the reply
     * later reaches the getOTPSendDetails observer.
     */
    fun generateOTP() {
        try {
            if (GeneralUtil.isNetworkAvailable(this@OTPVerification)) {

                //If network available
                val progress_message =
                    resources.getString(R.string.lang_sending_otp)
                showProgress(progress_message)

                //Hitting the api call for generate otp
                viewModel.generatePasswordOTP() //OTP password
                dismissProgress()

            } else {
                intent = Intent(
                    this,
                    NoInternetPage::class.java
                )

                finish()

                startActivity(intent)

                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }
        } catch (ex: Exception) {
            dismissProgress()
        }
    }

    //Function to show the progress dialog
    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    //Function to hide the progress dialog
    private fun dismissProgress() {
        // Posted on the shared handler with a one-second delay; onDestroy removes it if the
        // activity goes away first.
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)

    }

    fun sendEmail() {

        try {

            // Mail-origin resets get the mail wording, every other origin gets the general
            // wording; in both cases the code is appended after a space.
            if (origin == "PWD_EMAIL") {

                msg =
                    resources.getString(R.string.lang_otp_msg_mail) + " " + otp
            } else {
                msg =
                    resources.getString(R.string.lang_otp_msg) + " " + otp

            }


            val sharedpreferences =
                getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    ConstantValues.PRIVATE_MODE
                )

            // The user's first name stored under "fName", or empty when nothing is saved.
            val userName = sharedpreferences.getString("fName", "")

            // Arguments go in the order viewModel.sendEmail expects: the six server settings, the
            // message, the sender id, the user name and finally the recipient address.
            viewModel.sendEmail(
                smtp_server_Host_name,
                smtp_server_port,
                smtp_server_user_name,
                smtp_server_password,
                smtp_server_from_email_id,
                SMTP_SERVER_SECURITY_PROTOCOL,
                msg,
                emailsender_id,
                userName,
                email
            )

        } catch (ex: Exception) {
        }

    }

    fun btnVerify_Click() {

        try {

            // Focus moves back to the first box so that, after a failed attempt clears the boxes,
            // typing starts from the beginning.
            txtotp0.requestFocus()

            val otp = this.otp
            if (otp == null)
                return

            if (otp != null) {

                val otpchar = otp.toCharArray()


                // If any box is empty, only the invalid-code alert is shown and no request is
                // sent.
                if (txtotp0.text.isNullOrEmpty() || txtotp1.text.isNullOrEmpty() || txtotp2.text.isNullOrEmpty() || txtotp3.text.isNullOrEmpty()
                ) {
                    val alertMessage =
                        resources.getString(R.string.lang_Invalid_otp)
                    val buttonText = resources.getString(R.string.lang_ok)
                    GeneralUtil.ShowAlertDialogOnError(
                        this,
                        "",
                        alertMessage,
                        buttonText
                    )
                } else {

                    // Joined in box order, so typing 4, 7, 0, 2 into boxes 0 to 3 sends "4702";
                    // the comparison with the issued code is left to verifyPassword, called with
                    // "E" as its second argument.
                    val otpentered: String =
                        txtotp0.text.toString() + txtotp1.text.toString() + txtotp2.text.toString() + txtotp3.text.toString()

                    val progress_message =
                        resources.getString(R.string.lang_Verifying)
                    showProgress(progress_message)
                    viewModel.verifyPassword(
                        otpentered,
                        "E"
                    )
                    dismissProgress()
                }

            }

        } catch (ex: Exception) {
            // Any exception in this method closes the progress dialog after the usual delay and
            // shows the server-error alert.
            dismissProgress()
            val alertMessage = resources.getString(R.string.lang_server_error)
            val buttonText = resources.getString(R.string.lang_ok)
            GeneralUtil.ShowAlertDialogOnError(this, "", alertMessage, buttonText)
        }

    }


    /**
     * Used when no reset token is held: offline goes to NoInternetPage, saved credentials go to
     * Launcher, and anything else goes to LoginUserName.
     */
    fun startScreens() {

        try {

            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(
                    this,
                    NoInternetPage::class.java
                )

                finish()

                startActivity(intent)

                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {

                val sharedpreferences =
                    getSharedPreferences(
                        ConstantValues.PREF_DEFAULT,
                        Context.MODE_PRIVATE
                    )

                val sharedpreferences_lang =
                    getSharedPreferences(
                        ConstantValues.PREF_LANG,
                        Context.MODE_PRIVATE
                    )

                val savedLang = sharedpreferences_lang.getString("lang", "")
                SharedUtilityFunctions.lang = savedLang
                // Without a saved country code, "GB" is used.
                SharedUtilityFunctions.langCountryCode =
                    sharedpreferences_lang.getString("countrycode", "GB")

                val username_pwd_sharedPref = sharedpreferences.getString("userinfo", "")
                val orgid_sharedPref = sharedpreferences.getString("accorg", "")

                if (!username_pwd_sharedPref.isNullOrEmpty()) {
                    // userinfo holds a name and a password joined by "~". For example, "name~pass"
                    // splits into two parts and opens Launcher with both, while "a~b~c" with three
                    // parts, or a value without "~" with one part, is treated as unusable.
                    val username_pwd = username_pwd_sharedPref.split("~")
                    if (username_pwd.size == 2) {
                        intent = Intent(
                            this,
                            Launcher::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", username_pwd[0])
                        intent.putExtra(
                            "EXTRA_PASSWORD",
                            username_pwd[1]
                        )
                        intent.putExtra("EXTRA_ORG_CODE", orgid_sharedPref)
                        finish()
                        startActivity(intent)

                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {

                        // Emptying userinfo makes the next run take the no-credentials branch
                        // instead of failing the split again.
                        val editor = sharedpreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()

                        intent = Intent(
                            this,
                            LoginUserName::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        finish()

                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                } else {

                    // Runs only when no language is saved: a device language of ar, fr, es or zh
                    // is stored as it is, anything else is stored as en (a "de" device gets "en"),
                    // and the global lang is set to match.
                    if (savedLang.isNullOrEmpty()) {
                        val editor_lang = sharedpreferences_lang.edit()
                        val lang =
                            Locale.getDefault().language

                        if (lang == "ar" || lang == "fr" || lang == "es" || lang == "zh") {
                            editor_lang.putString("lang", lang)
                            editor_lang.apply()
                            editor_lang.commit()
                            SharedUtilityFunctions.lang = lang
                        } else {
                            editor_lang.putString("lang", "en")
                            editor_lang.apply()
                            editor_lang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }

                    // Navigation to LoginUserName waits one second on the shared handler;
                    // onDestroy removes it if the activity ends sooner.
                    handler.postDelayed({
                        intent = Intent(
                            this,
                            LoginUserName::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()

                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )

                    }, 1000)


                }

            }

        } catch (ex: Exception) {
        }


    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
