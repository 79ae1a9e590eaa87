/*
 * Collects a password for the user name and org code it was handed. A tap checks the network and
 * that the field is not empty, then passes all three to Launcher as extras, and Launcher does the
 * log-in. The forgot-password link forwards the same user name and org code to ForgotPassword.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.utils.GeneralUtil

/**
 * Enter the password of the user name checked on LoginUserName; Launcher logs in with both.
 */
class LoginPassword : AppCompatActivity() {
    var userName: String = ""
    var orgCode: String = ""
    lateinit var edtPassword: EditText
    lateinit var btnLogin: Button
    lateinit var txtValidateuser: TextView
    lateinit var txtForgotPassword: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_login_password)
            // Missing extras become empty strings. Launcher treats an empty user name as "use the
            // stored log-in".
            userName = intent.getStringExtra("EXTRA_USER_NAME") ?: ""
            orgCode = intent.getStringExtra("EXTRA_ORG_CODE") ?: ""
            edtPassword = findViewById(R.id.edtPassword)
            btnLogin = findViewById(R.id.btnLogin)
            txtValidateuser = findViewById(R.id.txtValidateuser)
            txtForgotPassword = findViewById(R.id.txtForgotPassword)
            btnLogin.setOnClickListener(View.OnClickListener { btnLogin_Click() })
            txtForgotPassword.setOnClickListener(View.OnClickListener { txtForgotPassword_Click() })
        } catch (ex: Exception) {
        }
    }

    fun btnLogin_Click() {
        // The network is checked first, so an empty password while offline only shows the
        // no-internet dialog.
        if (!GeneralUtil.isNetworkAvailable(this)) {
            GeneralUtil.ShowAlertDialogOnError(this, "", resources.getString(R.string.lang_nointernetconectn), resources.getString(R.string.lang_ok))
        } else if (edtPassword.text.isNullOrEmpty()) {
            txtValidateuser.text = resources.getString(R.string.lang_pwd_must)
            // Gives the field a red bottom border and moves focus to it, so the user types there
            // next.
            edtPassword.setBackgroundResource(R.drawable.border_bottom_red)
            edtPassword.requestFocus()
        } else {
            intent = Intent(this, Launcher::class.java)
            intent.putExtra("EXTRA_USER_NAME", userName)
            intent.putExtra("EXTRA_PASSWORD", edtPassword.text.toString())
            intent.putExtra("EXTRA_ORG_CODE", orgCode)
            // Unlike the forgot-password path, this screen is not finished, so it stays on the
            // back stack while Launcher runs.
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }
    }

    /**
     * ForgotPassword reads the user name under EXTRA_UNAME when EXTRA_ORG_CODE is present.
     */
    fun txtForgotPassword_Click() {
        intent = Intent(this, ForgotPassword::class.java)
        intent.putExtra("EXTRA_ORG_CODE", orgCode)
        intent.putExtra("EXTRA_UNAME", userName)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
