/*
 * Shows a splash layout, picks the app language, then after a delay sends the user to the
 * no-internet page, to Launcher with saved credentials, or to the login screen. attachBaseContext
 * runs first: it takes lang and langCountryCode from the language preferences or the device
 * locale, and wraps the base context in that locale. onCreate then reloads the language and FCM
 * key into SharedUtilityFunctions globals and initializes Stripe. onResume schedules StartScreens
 * on a main-looper handler after 3 seconds, and onPause clears that handler, so routing happens
 * only while the screen stays in front.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.stripe.android.PaymentConfiguration
import java.io.File
import java.util.Locale

class SplashScreen: AppCompatActivity() {

    lateinit var locale: Locale
    /**
     * Bound to the main looper, so every delayed routing step posted here runs on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var lang_changed: String=""

    override fun onCreate(savedInstanceState: Bundle?)  {
        super.onCreate(savedInstanceState)
        try {

            setContentView(R.layout.activity_splash_screen)
            // Empties the whole cache directory each time this screen is created. If cacheDir is
            // null, the !! throws, and the catch below only logs it.
            val dir: File = this.cacheDir!!
            dir.deleteRecursively()
            // Set as a default first; it is overwritten below by a stored language or by the
            // device locale.
            SharedUtilityFunctions.lang ="en"

            val sharedpreferences = getSharedPreferences(
                ConstantValues.PREF_DEFAULT,
                Context.MODE_PRIVATE
            )
            val sharedpreferenceslang = getSharedPreferences(
                ConstantValues.PREF_LANG,
                Context.MODE_PRIVATE
            )
            val lang: String? = sharedpreferenceslang.getString("lang", "")
            SharedUtilityFunctions.langCountryCode=sharedpreferenceslang.getString("countrycode","")
            // An empty stored value means no choice has been saved. The device locale's language
            // and country are then used as they are, without the ar/fr/es/zh filter applied in
            // attachBaseContext and StartScreens.
            if(lang!="") {
                SharedUtilityFunctions.lang= lang
            }
            else{
                SharedUtilityFunctions.lang =Locale.getDefault().language
                SharedUtilityFunctions.langCountryCode =Locale.getDefault().country
            }

            val sharedpreferencesfcm = getSharedPreferences(
                ConstantValues.PREF_FCM,
                ConstantValues.PRIVATE_MODE
            )
            val fcmKey: String? = sharedpreferencesfcm.getString("fcmkey", "")
            // gPushKey is assigned only when a key is stored, so an earlier value is kept when the
            // preference is empty or missing.
            if (!fcmKey.isNullOrEmpty()) {
                SharedUtilityFunctions.gPushKey = fcmKey
            }

            // Initialize the Stripe SDK

            val applicationContext = applicationContext
            PaymentConfiguration.init(
                applicationContext,
                "YOUR_STRIPE_PUBLISHABLE_KEY"
            )


            val bundle = intent.extras

            if (bundle != null) {
                // If the extra is missing, Bundle.get returns null and toString() turns it into
                // the text "null".
                lang_changed = bundle.get("LANG_CHANGED").toString()


            }

        }
        catch (e: Exception) {

            // Any failure during setup is only printed; the activity stays open, and onResume
            // still schedules the routing.
            println("Exception occurred: $e")
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume and schedules the routing after 3 seconds; onPause drops a
        // routing still waiting, so only the latest resume's runs.
        handler.postDelayed({ StartScreens() }, 3000)
    }

    override fun onPause() {
        super.onPause()
        // A null token removes every pending callback and message on this handler. That cancels
        // both the 3-second routing and the 1-second login post made inside StartScreens.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Picks the next screen: NoInternetPage when the network check fails, Launcher when userinfo
     * has exactly two '~'-separated parts, and LoginUserName otherwise. Each path finishes this
     * activity.
     */
    private fun StartScreens() {
        try {

            if( !GeneralUtil.isNetworkAvailable(this)){
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            else {



                val sharedpreferences = getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    Context.MODE_PRIVATE
                )
                // userinfo holds name~password and accorg the organisation code; all three values
                // are passed to Launcher as extras.
                val userinfo: String? = sharedpreferences.getString("userinfo", "")
                val org_code = sharedpreferences.getString("accorg", "")


                val sharedpreferenceslang = getSharedPreferences(
                    ConstantValues.PREF_LANG,
                    Context.MODE_PRIVATE
                )
                val lang: String? = sharedpreferenceslang.getString("lang", "")

                // Replaces the language that onCreate chose with the stored value, which is empty
                // or null when nothing has been saved.
                SharedUtilityFunctions.lang = lang
                if (userinfo != null && !userinfo.isNullOrEmpty()) {
                    val credentials = userinfo.split("~")
                    // For example, "driver1~pw" splits into 2 parts and goes to Launcher. "a~b~c",
                    // or a value with no '~', does not; the saved entry is then cleared and the
                    // login screen opens.
                    if (credentials.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", credentials[0])
                        intent.putExtra("EXTRA_PASSWORD", credentials[1])
                        intent.putExtra("EXTRA_ORG_CODE", org_code)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        );

                    } else {
                        val editor = sharedpreferences.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()

                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        );
                    }

                } else {
                    // From the device language, only ar, fr, es and zh are kept; any other
                    // language becomes en. Unlike attachBaseContext, this branch writes no
                    // countrycode.
                    if (lang.isNullOrEmpty()) {
                        val deviceLang = Locale.getDefault().language
                        val langEditor = sharedpreferenceslang.edit()
                        if (deviceLang == "ar" || deviceLang == "fr" || deviceLang == "es" || deviceLang == "zh") {
                            langEditor.putString("lang", deviceLang)
                            langEditor.apply()
                            langEditor.commit()
                            SharedUtilityFunctions.lang = deviceLang
                        } else {
                            langEditor.putString("lang", "en")
                            langEditor.apply()
                            langEditor.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // This second delay is posted on the same handler, so onPause can still cancel
                    // it before the login screen opens.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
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
        } catch (e: Exception) {
            println("Exception occurred: $e")
        }
    }

    /**
     * Builds a locale from the global lang (en when null) and langCountryCode, makes it the JVM
     * default, and returns a context whose configuration uses it, so resources load in that
     * language.
     */
    private fun updateResources(context: Context):Context {
        val locale = Locale(SharedUtilityFunctions.lang?: "en", SharedUtilityFunctions.langCountryCode as String)
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Runs before onCreate. With no stored lang and a device locale of fr-FR, lang becomes fr and
     * countrycode FR; with de-DE they become en and GB. Either pair is saved, so later launches
     * take the stored branch.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val sharedpreferenceslang = newBase.getSharedPreferences(
                ConstantValues.PREF_LANG,
                ConstantValues.PRIVATE_MODE
            )
            val lang = sharedpreferenceslang.getString("lang", "")
            if (lang != "") {
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode =
                    sharedpreferenceslang.getString("countrycode", "")

            } else {
                val deviceLang = Locale.getDefault().language
                val langEditor = sharedpreferenceslang.edit()
                if (deviceLang == "ar" || deviceLang == "fr" || deviceLang == "es" || deviceLang == "zh") {
                    SharedUtilityFunctions.lang = deviceLang
                    SharedUtilityFunctions.langCountryCode = Locale.getDefault().country
                } else {
                    SharedUtilityFunctions.lang = "en"
                    SharedUtilityFunctions.langCountryCode = "GB"
                }
                langEditor.putString("lang", SharedUtilityFunctions.lang)
                langEditor.putString("countrycode", SharedUtilityFunctions.langCountryCode)
                langEditor.apply()

            }

        }
        // When newBase is null, it is passed through unchanged and no locale is applied.
        super.attachBaseContext(newBase?.let { updateResources(it) })

    }

}
