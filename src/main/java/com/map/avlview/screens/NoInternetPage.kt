/*
 * Screen whose refresh area, when tapped, waits half a second, rechecks the network and, if it is
 * up, sends the user onward. The destination depends on the saved "userinfo" preference: a value
 * that splits into exactly two '~'-separated parts goes to Dashboard, and anything else goes to
 * LoginUserName. Each route finishes this activity before starting the next one.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.utils.GeneralUtil

class NoInternetPage : AppCompatActivity() {
    lateinit var llRefresh: LinearLayout
    var userInfo: String? = ""
    /**
     * Bound to the main looper, so the delayed check runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_no_internet_page)
            llRefresh = findViewById(R.id.llRefresh)
            llRefresh.setOnClickListener(View.OnClickListener { btnRefresh_Click() })
        } catch (e: Exception) {
        }
    }

    fun btnRefresh_Click() {
        try {
            // Runs 500 ms later; if the network is still down, the callback does nothing and the
            // user can tap again.
            handler.postDelayed({
                if (GeneralUtil.isNetworkAvailable(this)) {
                    val sharedPref = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                    userInfo = sharedPref.getString("userinfo", "")
                    if (userInfo.isNullOrEmpty() == false) {
                        // Example: "12~abc" trims and splits into two parts and leads to
                        // Dashboard; "12" or "1~2~3" leads to login.
                        val spuserInfo = userInfo?.trim()?.split('~')?.toTypedArray()
                        if (spuserInfo != null && spuserInfo.size == 2) {
                            // Reassigns the activity's own intent property; the new screen still
                            // launches even though finish is called first.
                            intent = Intent(this, Dashboard::class.java)
                            finish()
                            startActivity(intent)
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        } else {
                            intent = Intent(this, LoginUserName::class.java)
                            finish()
                            startActivity(intent)
                            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                        }
                    } else {
                        intent = Intent(this, LoginUserName::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }, 500)
        } catch (e: Exception) {
        }
    }
}
