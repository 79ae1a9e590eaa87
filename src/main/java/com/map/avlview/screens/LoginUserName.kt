/*
 * Drives the first login step, where a user name is entered, checked and passed on, and lets the
 * user switch the app language from the same screen. Taps on the login button or Enter on the
 * keyboard lead to btnLogin_Click, which checks the network and the field, then hands the trimmed
 * name to the UserService view model. initObserve waits for the answer on strUserName and either
 * opens LoginPassword or marks the field as invalid. Picking a language saves it to shared
 * preferences and restarts the app after a short delay. attachBaseContext applies the stored
 * locale before any layout is inflated.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import java.util.Locale

/**
 * Enter user name for login.
 */
class LoginUserName : AppCompatActivity() {
    /**
     * Comes from viewModels(), so it belongs to this activity and outlives configuration changes
     * such as rotation; its strUserName result is read in initObserve.
     */
    private val viewModel: UserService by viewModels()
    /**
     * Runs on the main thread so that the delayed restart in changeAppLanguage can touch the
     * dialog and start activities; onDestroy clears its pending work.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Index of the current language, from 0 to 4, in the same order as the list in
     * btnLanguage_Click and the branches in changeAppLanguage and showLangSelected.
     */
    var lang_selected = 0
    lateinit var locale: Locale
    /**
     * Keeps the trimmed name sent for checking, so the observer can pass that same value to
     * LoginPassword.
     */
    var userName : String = ""
    lateinit var edtUsername: EditText
    lateinit var btnLogin: Button
    lateinit var txtValidateuser: TextView
    lateinit var pbSpinner: ProgressBar
    lateinit var layout_language: LinearLayout
    lateinit var txt_langCurrent: TextView
    /**
     * Assigned only by showProgress; any use before then throws, which is why onDestroy checks
     * isInitialized.
     */
    lateinit var dialog: AlertDialog

    /**
     * The layout direction is set before setContentView. Views are bound before observers are
     * added, because the observer callback writes to those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try
        {
            SharedUtilityFunctions.setLayOutDirection(this)
            //Inflate activity
            setContentView(R.layout.activity_login_user_name)
            initControls()
            initObserve()
        }
        catch (ex: Exception)
        {

        }
    }

    /**
     * init controls and set click listeners.
     */
    fun initControls(){
        try
        {
            edtUsername = findViewById(R.id.edtUsername);
            btnLogin = findViewById(R.id.btnLogin);
            txtValidateuser = findViewById(R.id.txtValidateuser);
            pbSpinner = findViewById(R.id.pbSpinner);
            layout_language = findViewById(R.id.layout_language);
            txt_langCurrent = findViewById(R.id.txt_langCurrent);
            // Needs txt_langCurrent to be bound already, because it writes the current language
            // label there.
            showLangSelected()

            btnLogin.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    btnLogin_Click()
                }
            })

            layout_language.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    btnLanguage_Click()
                }
            })

            edtUsername.addTextChangedListener(object : TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Each keystroke clears any earlier error message and red border.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    edtUsername_TextChanged()
                }
            })

            edtUsername.setOnKeyListener(object : View.OnKeyListener{
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                    // Only the release of Enter submits, so one press runs the login once. The key
                    // press itself returns false and passes on to the field.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event!!.action == KeyEvent.ACTION_UP) {
                            handleDoneAction()
                            return true
                        }
                    }
                    return false
                }
            })

            // The spinner stays hidden until a check is running; the observer hides it again when
            // the check ends.
            pbSpinner.visibility = View.INVISIBLE;
        }
        catch (ex: Exception)
        {

        }
    }

    /**
     * Initialise observers and check the response recived.
     */
    fun initObserve(){
        viewModel.strUserName.observe(this@LoginUserName, Observer { message ->
            message?.let {
                // "S" means the name was accepted. Any other non-null value is treated as an
                // invalid name, and null is skipped by let.
                if(message == "S"){
                    intent = Intent(this@LoginUserName, LoginPassword::class.java)
                    intent.putExtra("EXTRA_USER_NAME", userName)
                    // Finishing first removes this screen from the back stack, so Back from the
                    // password screen does not return here.
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }
                else{
                    txtValidateuser.text = resources.getString(R.string.lang_invalid_username)
                    edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                    edtUsername.setPadding(2,0,0,10)
                    edtUsername.requestFocus()
                }
                // Runs in both branches and undoes the empty button text and visible spinner set
                // before the request.
                btnLogin.text = resources.getString(R.string.lang_login)
                pbSpinner.visibility = View.INVISIBLE;
            }
        })
    }

    /**
     * The checks run in order: network first, then an empty field, and only then the request. A
     * failed check returns before the view model is called.
     */
    fun btnLogin_Click(){
        try
        {
            if (!GeneralUtil.Factory.isNetworkAvailable(this)){
                var msg = resources.getString(R.string.lang_nointernetconectn)
                var lang_err_mnsg_ok = resources.getString(R.string.lang_ok)
                GeneralUtil.Factory.ShowAlertDialogOnError(this,"", msg, lang_err_mnsg_ok)
            }
            else if(edtUsername.text.isNullOrBlank()){
                txtValidateuser.text = resources.getString(R.string.lang_pls_input_username)
                edtUsername.setBackgroundResource(R.drawable.border_bottom_red)
                edtUsername.setPadding(2,0,0,10)
                edtUsername.requestFocus()

                var vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                if (vibrator.hasVibrator()) {
                    // From API 26, vibration goes through VibrationEffect. Older versions use the
                    // plain millisecond overload, and both vibrate for 200 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createOneShot(
                                200, VibrationEffect.DEFAULT_AMPLITUDE
                            )
                        )
                    } else {
                        vibrator.vibrate(200)
                    }
                }
            }
            else{
                // The button label is cleared so the spinner shows in its place while the check
                // runs.
                pbSpinner.visibility = View.VISIBLE;
                btnLogin.text = ""
                // The name is trimmed only here; a name of only spaces was stopped above.
                userName = edtUsername.text.trim().toString()
                viewModel.verifyUserName(userName)
            }
        }
        catch (ex: Exception)
        {

        }
    }

    fun edtUsername_TextChanged(){
        try
        {
            txtValidateuser.text = ""
            edtUsername.setBackgroundResource(R.drawable.border_bottom)
            edtUsername.setPadding(2,0,0,10)
        }
        catch (ex: Exception)
        {

        }
    }

    /**
     * Hides the soft keyboard and then takes the same path as a tap on the login button.
     */
    fun handleDoneAction() {
        try
        {
            val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edtUsername.windowToken, 0)
            btnLogin_Click()
        }
        catch (ex: Exception)
        {

        }
    }

    fun btnLanguage_Click(){
        try
        {
            // All languages available

            val listItems = arrayOf<String>(
                resources.getString(R.string.lang_english),
                resources.getString(R.string.lang_arabic),
                resources.getString(R.string.lang_french),
                resources.getString(R.string.lang_spanish),
                resources.getString(R.string.lang_chineese)
            )
            // The dialog opens with lang_selected already checked. A choice passes its position, 0
            // to 4, to changeAppLanguage and closes the list.
            val language = android.app.AlertDialog.Builder(this, R.style.MaterialThemeDialog)
            language.setSingleChoiceItems(listItems, lang_selected
            ) { dialog, which ->
                changeAppLanguage(which)
                dialog.dismiss()
            }

            language.show()
        }
        catch (ex: Exception)
        {

        }
    }

    /**
     * Turns a list position into a language and country code pair. For example, 2 gives "fr" and
     * "FR" and sets lang_selected to 2. A position outside 0 to 4 keeps the en/GB defaults and
     * leaves lang_selected unchanged.
     */
    fun changeAppLanguage(item: Int) {
        try
        {
            val spLanguage: SharedPreferences = getSharedPreferences(
                ConstantValues.PREF_LANG,
                ConstantValues.PRIVATE_MODE
            )

            var strCtry: String

            var strLang = "en"
            strCtry = "GB"
            if (item == 0) {
                strLang = "en"
                strCtry = "GB"
                lang_selected = 0
            }
            if (item == 1) {
                strLang = "ar"
                strCtry = "SA"
                lang_selected = 1
            }
            if (item == 2) {
                strLang = "fr"
                strCtry = "FR"
                lang_selected = 2
            }
            if (item == 3) {
                strLang = "es"
                strCtry = "ES"
                lang_selected = 3
            }
            if (item == 4) {
                strLang = "zh"
                strCtry = "CN"
                lang_selected = 4
            }

            // The progress dialog shown here stays open until the delayed runnable below dismisses
            // it.
            showProgress("")

            // Only the language code is placed on SharedUtilityFunctions. The country code goes
            // only to preferences, under "countrycode".
            SharedUtilityFunctions.lang = strLang

            val edDefaultLang = spLanguage.edit()
            edDefaultLang.putString("lang", SharedUtilityFunctions.lang)
            edDefaultLang.putString("countrycode", strCtry)
            edDefaultLang.apply()
            edDefaultLang.commit()

            // The launch intent with these clear-task flags starts the app again from its entry
            // screen, so every screen is rebuilt in the new locale. If no launch intent is found,
            // the flags and the extra are skipped through the safe calls.
            val i: Intent? =
                this.baseContext.packageManager.getLaunchIntentForPackage(this.baseContext.packageName)
            i?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i?.putExtra("LANG_CHANGED", "Y")

            // After 2000 ms, the progress dialog closes, this screen finishes and the app
            // relaunches.
            handler.postDelayed(Runnable {
                dialog.dismiss()
                finish()
                startActivity(i)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }, 2000)

        }
        catch (ex: Exception)
        {

        }
    }


    fun showProgress(msg: String){
        dialog = GeneralUtil.Factory.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Reads the saved code and sets both the list index and the label. A missing key reads as
     * "en", and an unknown code also falls back to English at index 0. For example, "es" gives
     * index 3 and the Spanish label.
     */
    fun showLangSelected(){
        try
        {
            val spLanguage: SharedPreferences = getSharedPreferences(
                ConstantValues.PREF_LANG,
                ConstantValues.PRIVATE_MODE
            )
            val strLang: String? = spLanguage.getString("lang", "en")
            if (strLang.equals("en")) {
                lang_selected = 0
                txt_langCurrent.text = resources.getString(R.string.lang_english)
            } else if (strLang.equals("ar")) {
                lang_selected = 1
                txt_langCurrent.text = resources.getString(R.string.lang_arabic)
            } else if (strLang.equals("fr")) {
                lang_selected = 2
                txt_langCurrent.text = resources.getString(R.string.lang_french)
            } else if (strLang.equals("es")) {
                lang_selected = 3
                txt_langCurrent.text = resources.getString(R.string.lang_spanish)
            } else if (strLang.equals("zh")) {
                lang_selected = 4
                txt_langCurrent.text = resources.getString(R.string.lang_chineese)
            } else {
                lang_selected = 0
                txt_langCurrent.text = resources.getString(R.string.lang_english)
            }
        }
        catch (ex: Exception)
        {

        }
    }

    /**
     * Builds a Locale from the language and country stored on SharedUtilityFunctions, sets it as
     * the process default and returns a context whose resources use it.
     */
    private fun updateResources(context: Context): Context {
        val locale = Locale(SharedUtilityFunctions.lang,SharedUtilityFunctions.langCountryCode)
        Locale.setDefault(locale)

        val configuration = context.resources.configuration
        configuration.setLocale(locale)

        return context.createConfigurationContext(configuration)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so Locale.setDefault and the locale from SharedUtilityFunctions
        // are applied before any layout is inflated; super receives the context in that locale.
        super.attachBaseContext(newBase?.let { updateResources(it) })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        // dialog is lateinit, so it is dismissed only if showProgress has run.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
