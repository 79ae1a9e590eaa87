package com.map.avlview.screens

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.ServMaintService
import com.map.avlview.viewModel.VehicleService
import java.util.Locale

class FuelLogAdd : AppCompatActivity(),
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Bound to the main looper so that delayed navigation can start activities and finish this
     * one.
     */
    private val handler = Handler(Looper.getMainLooper())


    private val viewModel: ServMaintService by lazy {
        ViewModelProvider(this)[ServMaintService::class.java]
    }

    private val viewModelVehicleService: VehicleService by lazy {
        ViewModelProvider(this)[VehicleService::class.java]
    }

    // Routes to the next screen based on the network state, the saved user
    // info and the saved language.
    fun startScreens() {
        try {
            // When offline, only the no-internet page opens, and no preferences are read.
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                this.finish()
                startActivity(intent)
                (this as AppCompatActivity).overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            } else {
                val sharedPreferencesLogIn =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val langPref = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val lang = langPref.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                // With no saved country code, "GB" is used.
                SharedUtilityFunctions.langCountryCode = langPref.getString("countrycode", "GB")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val name = sharedPreferencesLogIn.getString(
                    "userinfo", ""
                )
                val orgCode = sharedPreferencesLogIn.getString(
                    "accorg", ""
                )
                if (name.isNullOrEmpty()) {
                    // On first run the device language is kept only if it is ar, fr, es or zh. Any
                    // other language is stored as "en", so later runs skip this step.
                    if (lang.isNullOrEmpty()) {
                        val editorLang = langPref.edit()
                        val lang1 = Locale.getDefault().language
                        if (lang1 == "ar" || lang1 == "fr" || lang1 == "es" || lang1 == "zh") {
                            editorLang.putString("lang", lang1)
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = lang1
                        } else {
                            editorLang.putString("lang", "en")
                            editorLang.apply()
                            editorLang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }

                    // Login opens after 1000 ms. The post goes to the main looper, so the
                    // navigation runs on the UI thread.
                    handler.postDelayed(Runnable {
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent)
                        this.finish()
                        (this as AppCompatActivity).overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }, 1000)
                } else {
                    // The saved user info holds two fields split on "~": "abc~xyz" gives "abc" as
                    // the user name and "xyz" as the password extra.
                    val placeNameArray = name.split("~").toTypedArray()
                    // Only exactly two parts count as a saved login. A value with no "~", or with
                    // more than one, is wiped and the user is sent to login.
                    if (placeNameArray.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.putExtra("EXTRA_USER_NAME", placeNameArray[0])
                        intent.putExtra("EXTRA_PASSWORD", placeNameArray[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgCode)
                        this.finish()
                        startActivity(intent)
                        (this as AppCompatActivity).overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    } else {
                        val editor: SharedPreferences.Editor = sharedPreferencesLogIn.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        startActivity(intent)
                        this.finish()
                        (this as AppCompatActivity).overridePendingTransition(
                            R.anim.left_to_right,
                            R.anim.right_to_left
                        )
                    }
                }
            }
        } catch (ex: Exception) {
        }
    }
}
