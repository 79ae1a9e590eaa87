/*
 * Screen with one OK button that logs the user out and returns to the username login. Logout
 * clears in-memory data through SharedUtilityFunctions, blanks the session keys in the default
 * preferences, removes the saved organization details and then replaces this screen with
 * LoginUserName. Layout direction is set before the content view is inflated.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions

class NoVehiclePage : AppCompatActivity() {
    lateinit var btnOK: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_novehicle_page)
            initControls()
        } catch (e: Exception) {
        }
    }

    fun initControls() {
        btnOK = findViewById(R.id.btnOK)
        btnOK.setOnClickListener(View.OnClickListener { btnOK_Click() })
    }

    fun btnOK_Click() {
        try {
            SharedUtilityFunctions.clear()
            val sharedPref = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
            val login_editor = sharedPref.edit()
            // Keys are set to empty strings rather than removed; NoInternetPage treats an empty
            // "userinfo" as logged out and routes to login.
            login_editor.putString("userinfo", "")
            login_editor.putString("accorg", "")
            login_editor.putString("fname", "")
            login_editor.putString("pvtToken", "")
            login_editor.putString("sub_check_success", "")
            // apply writes to disk asynchronously, but reads made through these preferences
            // already see the new values.
            login_editor.apply()
            val sharedPrefOrg = getSharedPreferences(ConstantValues.PREF_ORG, ConstantValues.PRIVATE_MODE)
            val editOrg = sharedPrefOrg.edit()
            editOrg.remove("orgDetails")
            editOrg.apply()
            intent = Intent(this, LoginUserName::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: Exception) {
        }
    }
}
