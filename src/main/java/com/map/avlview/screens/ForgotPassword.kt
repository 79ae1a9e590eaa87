/*
 * Starts password recovery from a username and, when the account qualifies, hands off to OTP
 * verification by email. onCreate wires the views, registers two observers on UserService and
 * pre-fills the username from the launching intent. Continue checks the network and the input,
 * shows the spinner and asks the view model to verify the name; the strUserName observer then
 * requests the user's details, and the userModelInfo observer either shows a rejection message or
 * saves the token and profile before moving to OTP verification. The username field links these
 * steps, since the first observer reads it back after btnContinue_Click has set it. startScreens
 * routes to Launcher or LoginUserName from saved preferences.
 */
package com.map.avlview.screens

import android.content.Context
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
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.UserModelInfo
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import java.util.Locale

class ForgotPassword : AppCompatActivity() {
    lateinit var btnContinue: Button
    lateinit var edtUsername: EditText
    lateinit var txt_validateuser: TextView
    lateinit var pbSpinner: ProgressBar
    /**
     * Set only inside the userModelInfo observer, so reading it before user details arrive throws.
     */
    lateinit var schUser: UserModelInfo


    private val viewModel: UserService by viewModels()

    var account_org: String? = null
    /**
     * Filled from intent extras in initValues and replaced with the trimmed input on Continue; the
     * strUserName observer reads it with a non-null assertion, which depends on Continue having
     * set it first.
     */
    var username: String? = null
    /**
     * Copied from the loaded user record and passed on as the EXTRA_CURR_EMAIL extra in
     * sendOTPToEmail.
     */
    var userEmail: String? = null

    /**
     * Main-looper handler used for the delayed navigation in startScreens; onDestroy clears
     * whatever is still queued on it.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_forgot_password)
            // The controls must be bound before initValues writes the username into edtUsername.
            initControls()
            initObserve()
            initValues()

        }catch (_:Exception){

        }
    }


    fun initControls(){
        try {
            val toolbarGoBack: Toolbar = findViewById(R.id.toolbar_goback)
            setSupportActionBar(toolbarGoBack)
            toolbarGoBack.setTitleTextColor(Color.BLACK)
            toolbarGoBack.setNavigationIcon(R.drawable.ic_go_back_left_arrow)

            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbarGoBack.setNavigationOnClickListener(View.OnClickListener { toolbar_NavigationClick() })

            edtUsername=findViewById(R.id.edtUsername)
            txt_validateuser=findViewById(R.id.txt_validateuser)

            pbSpinner=findViewById(R.id.pbSpinner)
            pbSpinner.visibility= View.INVISIBLE

            btnContinue=findViewById(R.id.btnContinue)
            btnContinue.setOnClickListener { btnContinue_Click() }

        }catch (_:Exception){

        }
    }
    /**
     * Registers both observers with this activity as the lifecycle owner, so results only reach
     * the UI while the screen is active.
     */
    fun initObserve(){
        viewModel.strUserName.observe(this) { data ->

            data?.let {
                // Only the value "S" counts as a verified username and leads to the details
                // lookup; any other non-null value restores the button and shows the
                // invalid-username error.
                if(it=="S"){

                    viewModel.getUserDetailsByUserName(username!!)
                }else{

                    pbSpinner.visibility= View.INVISIBLE
                    // Continue blanked its text while loading, so each failure path restores the
                    // label before showing the error.
                    btnContinue.text=resources.getString(R.string.lang_continue)

                    txt_validateuser.text=resources.getString(R.string.lang_invalid_username)
                    edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                    // Setting a background drawable can replace the view's padding, so the padding
                    // is applied again after each background change.
                    edtUsername.setPadding(2,0,0,10)
                    edtUsername.requestFocus()

                }
            }

        }

        viewModel.userModelInfo.observe(this) { data ->
            data?.let {
                schUser=it

                if(schUser!=null){
                    // Accounts of type "S" get the school-bus message, and types "P" and "A" are
                    // sent to the web version; every other type continues the recovery flow.
                    if (schUser.type.equals("S")) {

                        pbSpinner.visibility= View.INVISIBLE
                        btnContinue.text=resources.getString(R.string.lang_continue)

                        txt_validateuser.text=resources.getString(R.string.lang_msg_schoolbus)
                        edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                        edtUsername.setPadding(2,0,0,10)
                        edtUsername.requestFocus()

                    } else if (schUser.type.equals("P") || schUser.type.equals("A")) {
                        pbSpinner.visibility= View.INVISIBLE
                        btnContinue.text=resources.getString(R.string.lang_continue)

                        txt_validateuser.text="Please try to login with web version "+resources.getString(R.string.lang_app_url)
                        edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                        edtUsername.setPadding(2,0,0,10)
                        edtUsername.requestFocus()

                    } else {
                        // The private token is kept in a shared static field, where code outside
                        // this screen can read it.
                        SharedUtilityFunctions.pvtToken = schUser.pvtToken

                        val sharedPref: SharedPreferences =
                            getSharedPreferences(
                                ConstantValues.PREF_DEFAULT,
                                ConstantValues.PRIVATE_MODE
                            )
                        val editor: SharedPreferences.Editor = sharedPref.edit()
                        // userId and fName are written together, and only when the record has a
                        // user id; apply stores them asynchronously.
                        if(schUser.user_id!=null){
                            editor.putString("userId", schUser.user_id)
                            editor.putString("fName", schUser.first_name)

                        }

                        editor.apply()


                        Thread.sleep(2000)


                        // An empty or missing email stops the flow with an
                        // insufficient-information alert, because the OTP step needs an address to
                        // send to.
                        if(!schUser.email.isNullOrEmpty()){
                            userEmail=schUser.email

                            if(!userEmail.isNullOrEmpty()){
                                sendOTPToEmail()
                            }
                        }else {


                            val message: String= resources.getString(R.string.lang_Insufficient_info)
                            val OkBtnText: String= resources.getString(R.string.lang_ok)
                            GeneralUtil.ShowAlertDialogOnError(this, "", message, OkBtnText)
                        }

                    }
                }


            }
        }

    }

    /**
     * When an organisation code is present, the name is read from EXTRA_UNAME; otherwise it comes
     * from EXTRA_USER_NAME. With no extras at all, username stays null and the field is set to
     * empty text.
     */
    fun initValues(){
        try {
            var bundle: Bundle? = intent.getExtras()
            if (bundle != null) {
                account_org = bundle.get("EXTRA_ORG_CODE")?.toString()
                if (account_org != null) {
                    username = bundle.get("EXTRA_UNAME").toString()
                } else {
                    username = bundle.get("EXTRA_USER_NAME").toString()

                }
            }

            edtUsername.setText(username)
        }catch (_:Exception){

        }

    }
    /**
     * Sends the user back to LoginPassword and closes this screen. The animation pair is the same
     * one used for every transition here.
     */
    fun toolbar_NavigationClick() {
        intent = Intent(this@ForgotPassword, LoginPassword::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun btnContinue_Click(){

        try {
            // Without a network connection, this screen is replaced by NoInternetPage rather than
            // showing an inline error.
            if (

                !GeneralUtil.isNetworkAvailable(this)

            ) {
                intent = Intent(this@ForgotPassword, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // Only the raw text is checked for emptiness, so input made only of spaces passes
                // here and is sent as an empty string after trim.
                if (edtUsername.getText().toString().isEmpty()) {


                    txt_validateuser.setText(resources.getString(R.string.lang_pls_input_username))
                    edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                    edtUsername.setPadding(2,0,0, 10)
                    edtUsername.requestFocus()


                }else{
                    // The button label is cleared while the spinner is visible; the observers
                    // restore it on every rejection path.
                    btnContinue.text=""
                    pbSpinner.visibility= View.VISIBLE

                    username=edtUsername.text.toString().trim()
                    viewModel.verifyUserName(username!!)
                }
            }
        }catch (_:Exception){

        }


    }

    /**
     * Replaces this screen with OTPVerification, where the origin tag PWD_EMAIL marks the
     * password-by-email path.
     */
    fun sendOTPToEmail(){

        intent = Intent(this@ForgotPassword, OTPVerification::class.java)
        intent.putExtra("EXTRA_ORIGIN", "PWD_EMAIL")
        intent.putExtra("EXTRA_CURR_EMAIL", userEmail)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Picks the next screen from saved preferences. A stored userinfo value leads to Launcher or
     * LoginUserName, and an empty one first sets the language and then opens LoginUserName after a
     * delay.
     */
    fun startScreens(){
        try {
            if (

                !GeneralUtil.isNetworkAvailable(this)

            ) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {

                val sharedPref: SharedPreferences =
                    getSharedPreferences(
                        ConstantValues.PREF_DEFAULT,
                        Context.MODE_PRIVATE
                    )
                val sharedLangPref: SharedPreferences =
                    getSharedPreferences(
                        ConstantValues.PREF_LANG,
                        Context.MODE_PRIVATE
                    )
                val prefLang: String? =
                    sharedLangPref.getString("lang", "")

                // Language and country code are loaded into shared static fields, and the country
                // code falls back to "GB" when nothing has been saved.
                SharedUtilityFunctions.lang = prefLang

                SharedUtilityFunctions.langCountryCode = sharedLangPref.getString("countrycode", "GB")

                val userInfo: String? =
                    sharedPref.getString("userinfo", "")
                val org: String? =
                    sharedPref.getString("accorg", "")


                if (!userInfo.isNullOrEmpty()) {

                    // userinfo holds a name and a password joined by "~". For example, "abc~123"
                    // splits into ["abc", "123"], giving the two fields passed to Launcher
                    // together with the saved organisation.
                    val userInfoArr: Array<String?> =
                        userInfo.split("~").toTypedArray()
                    // Any other number of parts, such as "abc" or "a~b~c", clears userinfo so that
                    // the next start takes the empty-userinfo path.
                    if (userInfoArr.size == 2) {
                        intent = Intent(this@ForgotPassword, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInfoArr[0])
                        intent.putExtra("EXTRA_PASSWORD", userInfoArr[1])
                        intent.putExtra("EXTRA_ORG_CODE", org)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {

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


                    // The language is chosen only the first time: the device language is kept when
                    // it is ar, fr, es or zh, and every other language is stored as en.
                    if (prefLang.isNullOrEmpty()) {

                        val editor: SharedPreferences.Editor =
                            sharedLangPref.edit()
                        val currentLanguage = Locale.getDefault().language


                        if (currentLanguage == "ar" || currentLanguage == "fr" || currentLanguage == "es" || currentLanguage == "zh") {
                            editor.putString("lang", currentLanguage)
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = currentLanguage
                        } else {
                            editor.putString("lang", "en")
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en"

                        }


                    }

                    // Navigation waits 1000 ms on the main handler; onDestroy removes this
                    // callback if the activity is destroyed before it runs.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()

                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        }catch (_:Exception){

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
