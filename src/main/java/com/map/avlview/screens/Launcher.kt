/*
 * Decides the first screen of a session. It takes credentials from the intent or from the stored
 * "user~password" pair, calls UserService.login, and reacts to two LiveData. Any value on strLogin
 * means the call got no reply. On userModel, null means rejected credentials, and otherwise the
 * user is logged in. On success it stores the credentials, org and first name, and records the
 * subscription check as "Y" or "N" for Dashboard to read. It then routes by subscription state,
 * vehicle count and origin.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedLoginFunctions
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.viewModel.UserService
import java.util.Date

/**
 * Logs in with the user name, password and org code it is handed (or those stored by the last
 * log-in), fills the session and opens the home screen (or the alert of a tapped push).
 */
class Launcher : AppCompatActivity() {
    private val viewModel: UserService by viewModels()
    var userName: String = ""
    var password: String = ""
    var orgCode: String = ""
    var origin: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SharedUtilityFunctions.setLayOutDirection(this)
        setContentView(R.layout.activity_launcher)
        val sharedpreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
        userName = intent.getStringExtra("EXTRA_USER_NAME") ?: ""
        password = intent.getStringExtra("EXTRA_PASSWORD") ?: ""
        orgCode = intent.getStringExtra("EXTRA_ORG_CODE") ?: ""
        origin = intent.getStringExtra("EXTRA_ORIGIN")
        if (userName == "") {
            // Without extras the log-in stored as "user~password" is used again.
            val userinfo = sharedpreferences.getString("userinfo", "")!!.split("~")
            // Only a value that splits into exactly two parts is used; "a~b~c" gives three and
            // leaves userName empty.
            if (userinfo.size == 2) {
                userName = userinfo[0]
                password = userinfo[1]
                orgCode = sharedpreferences.getString("accorg", "") ?: ""
            }
        }
        if (userName == "") {
            // No log-in at all (a push tapped after log-out): the user logs in from the start.
            finish()
            startActivity(Intent(this, LoginUserName::class.java))
            return
        }
        // Observers are attached before login is called, so whichever LiveData the call posts to
        // is handled here.
        initObserve()
        viewModel.login(userName, password, orgCode)
    }

    fun initObserve() {
        // Any value posted to strLogin, whatever it contains, is treated as a lost connection.
        viewModel.strLogin.observe(this, Observer { connectionLost() })
        viewModel.userModel.observe(this, Observer { userModel ->
            if (userModel == null) {
                loginFailed()
            } else {
                // The user's organisations are kept for OrganizationPage, which lists them for
                // switching.
                SharedUtilityFunctions.gOrgList = userModel.org_unit
                val editor = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE).edit()
                // Stored in the same "user~password" form that onCreate and OrganizationPage split
                // on "~".
                editor.putString("userinfo", "$userName~$password")
                editor.putString("accorg", orgCode)
                editor.putString("fname", userModel.user?.fname ?: "")
                // The subscriptions received at log-in are checked on every log-in; ExpiredPage
                // opens when one has expired or ends within a week.
                val subCheck = SharedLoginFunctions.SetSubscriptionValues() != true || subscriptionsPass()
                // A result from SetSubscriptionValues other than true skips the check and counts
                // as a pass. Dashboard refuses to open unless this value is "Y".
                editor.putString("sub_check_success", if (subCheck) "Y" else "N")
                // commit writes synchronously, so the flag is on disk before the next screen
                // starts.
                editor.commit()
                if (!subCheck) {
                    intent = Intent(this, ExpiredPage::class.java)
                } else if (SharedUtilityFunctions.gVTCount == 0) {
                    intent = Intent(this, NoVehiclePage::class.java)
                } else if (origin == "PUSH") {
                    // A push tapped while the app was not running opens its alert, as the service does when it runs.
                    intent = Intent(this, Alerts::class.java).putExtra("vid", intent.getStringExtra("vid"))
                        .putExtra("message", intent.getStringExtra("message"))
                } else {
                    intent = Intent(this, Dashboard::class.java)
                }
                // The origin goes to every target unchanged, null included.
                intent.putExtra("EXTRA_ORIGIN", origin)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
    }

    /**
     * The log-in call got no reply: ConnectionLostPage retries, once the network is back, through
     * this screen with EXTRA_CONN_LOST and no user extras, so the stored log-in is used again.
     */
    fun connectionLost() {
        intent = Intent(this, ConnectionLostPage::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * True when no subscription has expired or ends within a week. Coming back from ExpiredPage
     * with REMIND_LATER "Y" also passes, but only while ExpiredPage's rule finds the account not
     * all expired: a subscription with expStatus "N", or a valid one on the user.
     */
    fun subscriptionsPass(): Boolean {
        // With no subscription list at all, the check passes.
        val subscriptions = SharedUtilityFunctions.gSubscriptions ?: return true
        // Seven days ahead: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The trailing L makes the
        // product a Long before it is added to the current time.
        val noticeEnd = Date(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L)
        val due = subscriptions.any {
            // A subscription is due in three cases: it is flagged expired, its end date falls
            // before that moment, or its end date is missing or does not parse, because the catch
            // returns true.
            it.expStatus == "Y" || try {
                SharedUtilityFunctions.dateFormatSimple.parse(it.endDt ?: "")!!.before(noticeEnd)
            } catch (ex: Exception) {
                true
            }
        }
        if (!due) return true
        val user = SharedUtilityFunctions.currentUser
        // The account counts as all expired only when three things hold. No subscription has
        // expStatus "N", validSubscription is zero or less (a null user counts as 0), and
        // hasvalidSubscription is not "Y".
        val allExpired = subscriptions.none { it.expStatus == "N" } &&
                (user?.validSubscription ?: 0) <= 0 && user?.hasvalidSubscription != "Y"
        // A due account therefore passes only with remind-later and something still valid.
        // Otherwise subCheck is false and ExpiredPage opens again.
        return !allExpired && intent.getStringExtra("REMIND_LATER") == "Y"
    }

    /**
     * The stored log-in no longer holds: it is cleared and the user types the password again.
     */
    fun loginFailed() {
        val editor = getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE).edit()
        // Clearing userinfo means a later launch without extras splits "" into one part, keeps
        // userName empty and goes to LoginUserName.
        editor.putString("userinfo", "")
        editor.commit()
        AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.lang_wrongpassword))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.lang_ok)) { _, _ ->
                intent = Intent(this, LoginPassword::class.java)
                // No EXTRA_ORG_CODE is added here, so LoginPassword's orgCode becomes the empty
                // string.
                intent.putExtra("EXTRA_USER_NAME", userName)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
            .show()
    }
}
