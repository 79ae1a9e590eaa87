package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.OnMapReadyCallback
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.UserService
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

// MapInfoLive activity: applies the language settings to the base context and resources,
// and routes startup to the no-internet, launcher or login screen.
class MapInfoLive : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Bound to the main looper so the delayed navigation block runs on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val viewModelUserService: UserService by viewModels<UserService>()
    internal val viewModelVehicleService: VehicleService by viewModels<VehicleService>()


    /**
     * Sets the process-wide default locale and returns a new context whose configuration carries
     * the saved language and country.
     */
    private fun updateResources(context: Context): Context {
        val locale = Locale(
            SharedUtilityFunctions.getLang() ?: "en",
            SharedUtilityFunctions.getLangCountryCode()
        )
        Locale.setDefault(locale)
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val sharedpreferences: SharedPreferences =
                it.getSharedPreferences(ConstantValues.PREF_LANG, ConstantValues.PRIVATE_MODE)
            val lang = sharedpreferences.getString("lang", "")
            val countryCode = sharedpreferences.getString("countrycode", "")
            // An empty stored language means no choice has been saved yet. In that case the device
            // language is used only if it is Arabic, French, Spanish or Chinese; anything else
            // falls back to English with country GB.
            if (lang != "") {
                SharedUtilityFunctions.setLang(lang)
                SharedUtilityFunctions.setLangCountryCode(countryCode)
            } else {

                val defaultLanguage = Locale.getDefault().language
                val defaultCountry = Locale.getDefault().country
                val sharedPreferencesEditor = sharedpreferences.edit()
                when (defaultLanguage) {
                    "ar" -> {
                        SharedUtilityFunctions.setLang(defaultLanguage)
                        SharedUtilityFunctions.setLangCountryCode(defaultCountry)
                    }

                    "fr" -> {
                        SharedUtilityFunctions.setLang(defaultLanguage)
                        SharedUtilityFunctions.setLangCountryCode(defaultCountry)
                    }

                    "es" -> {
                        SharedUtilityFunctions.setLang(defaultLanguage)
                        SharedUtilityFunctions.setLangCountryCode(defaultCountry)
                    }

                    "zh" -> {
                        SharedUtilityFunctions.setLang(defaultLanguage)
                        SharedUtilityFunctions.setLangCountryCode(defaultCountry)
                    }

                    else -> {
                        // Set default language to English
                        SharedUtilityFunctions.setLang("en")
                        SharedUtilityFunctions.setLangCountryCode("GB")
                    }
                }
                // Saving the chosen pair means the next launch reads it back through the branch
                // above instead of checking the device locale again.
                sharedPreferencesEditor.putString("lang", SharedUtilityFunctions.getLang())
                sharedPreferencesEditor.putString(
                    "countrycode",
                    SharedUtilityFunctions.getLangCountryCode()
                )
                sharedPreferencesEditor.apply()
            }
            // This runs before super.attachBaseContext, so the language values held in
            // SharedUtilityFunctions are set before the activity starts using its context.
            updateResources(it)
        }
        super.attachBaseContext(newBase)

    }

    fun startScreens() {

        try {
            // Without a connection, the no-internet page is shown before any saved login or
            // language is read.
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                startActivity(intent)
                // Each route calls finish() so this activity is removed from the back stack, and
                // Back does not return to it.
                finish()
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val sharedpreferences: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val sharedpreferencesForLang: SharedPreferences =
                    this.getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val lang = sharedpreferencesForLang.getString("lang", "")
                SharedUtilityFunctions.setLang(lang)
                // If no country was ever saved, GB is used, the same default as the English
                // fallback in attachBaseContext.
                SharedUtilityFunctions.setLangCountryCode(
                    sharedpreferencesForLang.getString(
                        "countrycode",
                        "GB"
                    )
                )

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                val userInfo = sharedpreferences.getString(
                    "userinfo",
                    ""
                )
                val orgcode = sharedpreferences.getString(
                    "accorg", ""
                )
                // userinfo is stored as two fields joined by "~", for example "driver~secret",
                // which splits into ["driver", "secret"]. A value with no "~" or with more than
                // one "~" gives a different count and is not treated as a saved login.
                if (!userInfo.isNullOrEmpty()) {
                    val userInfoCheck = userInfo.split("~").toTypedArray()
                    if (userInfoCheck.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.putExtra("EXTRA_USER_NAME", userInfoCheck[0])
                        intent.putExtra("EXTRA_PASSWORD", userInfoCheck[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgcode)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        // A malformed userinfo is cleared so later launches skip this branch and
                        // go straight to the login screen.
                        val sharedPreferencesEditor = sharedpreferences.edit()
                        sharedPreferencesEditor.putString(
                            "userinfo",
                            ""
                        )
                        sharedPreferencesEditor.apply()
                        sharedPreferencesEditor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                } else {
                    if (lang.isNullOrEmpty()) {
                        val sharedPreferencesEditor = sharedpreferencesForLang.edit()
                        val defaultLanguage = Locale.getDefault().language
                        when (defaultLanguage) {
                            "ar" -> {
                                // Set Arabic translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.setLang(defaultLanguage)
                            }

                            "fr" -> {
                                // Set French translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.setLang(defaultLanguage)
                            }

                            "es" -> {
                                // Set Spanish translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.setLang(defaultLanguage)
                            }

                            "zh" -> {
                                // Set Chinese translations
                                sharedPreferencesEditor.putString("lang", defaultLanguage)
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.setLang(defaultLanguage)
                            }

                            else -> {
                                // Set default language to English
                                sharedPreferencesEditor.putString("lang", "en")
                                sharedPreferencesEditor.apply()
                                sharedPreferencesEditor.commit()
                                SharedUtilityFunctions.setLang("en")
                            }
                        }
                    }
                    // The login screen opens one second later on the main looper. This delay
                    // applies only when no saved user exists; the Launcher and cleared-login
                    // routes switch screens at once.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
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

        }
    }


}
