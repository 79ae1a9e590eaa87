/*
 * An activity that lists the subscriptions held in the shared list
 * SharedUtilityFunctions.gSubscriptions and lets the user pick one to renew or to view its
 * vehicles. The choice is kept in two places: each item's selected flag and mypayments.renewIndex,
 * which the renew, view-vehicles and item-click handlers read and write. onCreate must bind the
 * lateinit views in initControls before initValues and fillSubscriptions write to them. When there
 * is no pvtToken, startScreens sends the user to the no-internet, launcher or login screen
 * instead. Every step catches and drops its own exceptions.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.modeladapter.ExpiredSubListAdapter
import com.map.avlview.utils.GeneralUtil
import java.util.Locale

class ExpiredPage : AppCompatActivity() {

    /**
     * Assigned only when fillSubscriptions finds a non-empty list, and replaced by a new adapter
     * on every item click so the list redraws its selection.
     */
    lateinit var adapter: ExpiredSubListAdapter

    lateinit var ll_expiring: LinearLayout
    lateinit var ll_expired: LinearLayout
    lateinit var ll_vehiclelist: LinearLayout

    lateinit var lvExpired: ListView
    lateinit var btnRenew: Button
    lateinit var txtsub_yurexpiring: TextView
    lateinit var txtsub_expiringmsg: TextView
    lateinit var txtsub_yursub: TextView
    lateinit var txtsub_expiredmsg: TextView
    lateinit var txt_view_vehicles_sub: TextView
    /**
     * Sent to Launcher as EXTRA_ORIGIN when the toolbar back arrow is pressed.
     */
    var origin: String = ""
    /**
     * Bound to the main looper so the delayed login navigation in startScreens runs on the UI
     * thread; onDestroy clears it.
     */
    val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Called before setContentView, so the layout is inflated after the direction is set.
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_expired_page)

            // The order matters: initValues and fillSubscriptions write to views that only
            // initControls assigns, and a failure there leaves those writes to throw inside their
            // own try blocks.
            initControls()
            initValues()
            // A non-empty pvtToken leads to the subscription list; an empty one routes the user
            // through startScreens.
            if (SharedUtilityFunctions.pvtToken != "")
                fillSubscriptions()
            else
                startScreens()
        } catch (ex: Exception) {
        }

    }


    fun initControls() {
        try {
            val toolbar = findViewById(R.id.toolbarExpired) as Toolbar
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)

            this.setSupportActionBar(toolbar)
            val actionBar = this.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false)
            }
            toolbar.title = ""
            toolbar.subtitle = ""

            toolbar.setNavigationOnClickListener { toolbar_NavigationClick() }

            ll_expiring = findViewById(R.id.ll_expiring) as LinearLayout
            ll_expired = findViewById(R.id.ll_expired) as LinearLayout
            ll_vehiclelist = findViewById(R.id.ll_vehiclelist) as LinearLayout

            lvExpired = findViewById(R.id.lvExpired) as ListView
            btnRenew = findViewById(R.id.btnRenew) as Button
            txtsub_yurexpiring = findViewById(R.id.txtsub_yurexpiring) as TextView
            txtsub_expiringmsg = findViewById(R.id.txtsub_expiringmsg) as TextView
            txtsub_yursub = findViewById(R.id.txtsub_yursub) as TextView
            txtsub_expiredmsg = findViewById(R.id.txtsub_expiredmsg) as TextView
            txt_view_vehicles_sub = findViewById(R.id.txt_view_vehicles_sub) as TextView

            lvExpired.setDivider(null)
            lvExpired.setScrollContainer(true)

            btnRenew.setOnClickListener { btnRenew_Click() }
            txt_view_vehicles_sub.setOnClickListener { btnViewVehicles_Click() }
            ll_vehiclelist.setOnClickListener { btnViewVehicles_Click() }

            // Only the position is used, as an index into gSubscriptions, which is the same list
            // the adapter was built from.
            lvExpired.setOnItemClickListener { parent, view, position, id ->
                lvExpired_ItemClick(
                    position
                )
            }

        } catch (ex: Exception) {
        }
    }

    fun initValues() {
        try {
            val htmlString = formattedText
            // On API 24 and above the mode flag is required; older devices use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_view_vehicles_sub.text =
                    Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
            } else {
                txt_view_vehicles_sub.text = Html.fromHtml(htmlString)
            }

        } catch (ex: Exception) {
        }

    }

    // The first four characters of the label are shown bold and highlighted
    val formattedText: String
        get() {
            // Example: a label "Tap here for more" splits into "Tap " (trimmed to bold blue "Tap")
            // and "here for more" in black. A label shorter than four characters makes substring
            // throw, and the unformatted text is returned.
            var langText = resources.getString(R.string.lang_view_veh_sub)
            try {
                val firstStr = langText.substring(0, 4)
                val lastStr = langText.substring(4, langText.length)
                langText =
                    "<font color=#007aff size=16><b>" + firstStr.trim() + "</b></font><font color=#000000 size=14>" + lastStr + "</font>"

            } catch (ex: Exception) {
            }

            return langText
        }

    fun toolbar_NavigationClick() {
        try {
            // Assigning intent here replaces this activity's own intent through setIntent. The new
            // intent returns to Launcher with REMIND_LATER set to "Y".
            intent = Intent(this@ExpiredPage, Launcher::class.java)
            intent.putExtra("REMIND_LATER", "Y")
            intent.putExtra("EXTRA_ORIGIN", origin)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

    /**
     * One pass over the list sets allExpired and isExpiring and marks exactly one item as
     * selected. Example: expStatus values "Y", "N", "Y" with renewIndex -1 give allExpired "N"
     * (because of item 1), isExpiring "Y" and item 0 selected.
     */
    private fun fillSubscriptions() {
        try {
            val lstSubscription = SharedUtilityFunctions.gSubscriptions
            // For a null or empty list, the views keep their layout state and adapter stays
            // unassigned.
            if (lstSubscription != null && lstSubscription.size > 0) {
                // Starts at "Y" and stays there only if no item has expStatus exactly "N". Other
                // status values leave it unchanged.
                mypayments.allExpired = "Y"
                var isExpiring = "N"
                for (i in lstSubscription.indices) {
                    if (lstSubscription[i].expStatus == "N")
                        mypayments.allExpired = "N"

                    if (lstSubscription[i].expStatus == "Y")
                        isExpiring = "Y"

                    // A non-negative renewIndex keeps an earlier choice. An index beyond the list
                    // leaves nothing selected.
                    if (mypayments.renewIndex >= 0) {
                        if (i == mypayments.renewIndex)
                            lstSubscription[i].selected = true
                        else
                            lstSubscription[i].selected = false
                    } else {
                        if (i == 0)
                            lstSubscription[i].selected = true
                        else
                            lstSubscription[i].selected = false
                    }


                }

                val currentUser = SharedUtilityFunctions.currentUser
                if (currentUser != null) {
                    // Either a positive validSubscription count or hasvalidSubscription "Y" forces
                    // allExpired to "N", whatever the list says.
                    if (currentUser.validSubscription > 0)
                        mypayments.allExpired = "N"

                    if (currentUser.hasvalidSubscription == "Y")
                        mypayments.allExpired = "N"

                }

                // The all-expired branch fills the expired panel as laid out. The other two switch
                // to the expiring panel and differ only in the strings they show.
                if (mypayments.allExpired == "Y") {
                    txtsub_yursub.text = resources.getString(R.string.lang_sub_yursub)
                    txtsub_expiredmsg.text = resources.getString(R.string.lang_sub_expiredmsg)
                } else if (isExpiring == "Y") {
                    ll_expiring.visibility = View.VISIBLE
                    ll_expired.visibility = View.GONE
                    txtsub_yurexpiring.text = resources.getString(R.string.lang_sub_yursub)
                    txtsub_expiringmsg.text = resources.getString(R.string.lang_sub_expiredmsg)
                } else {
                    ll_expiring.visibility = View.VISIBLE
                    ll_expired.visibility = View.GONE
                    txtsub_yurexpiring.text = resources.getString(R.string.lang_sub_yurexpiring)
                    txtsub_expiringmsg.text = resources.getString(R.string.lang_expiry_note)
                }

                adapter = ExpiredSubListAdapter(this@ExpiredPage, lstSubscription)

                lvExpired.adapter = adapter

            }

        } catch (ex: Exception) {
        }

    }

    /**
     * Resets sub_check_success to "N" and clears the payment state. renewIndex is reset to -1
     * before the search so that a stale index cannot survive.
     */
    fun btnRenew_Click() {
        try {
            val pref_SUBSCRI = getSharedPreferences(
                ConstantValues.PREF_SUBSCRI,
                ConstantValues.PRIVATE_MODE
            )
            val edit_subscription = pref_SUBSCRI.edit()
            edit_subscription.putString("sub_check_success", "N")
            edit_subscription.apply()

            mypayments.clear()
            mypayments.renewIndex = -1

            val lstSubscription = SharedUtilityFunctions.gSubscriptions
            if (lstSubscription != null) {
                for (i in lstSubscription.indices) {
                    // Takes the first selected item. If none is selected, renewIndex stays -1 and
                    // the screen does not navigate.
                    if (lstSubscription[i].selected) {
                        mypayments.renewIndex = i
                        val countryId = lstSubscription[i].countryId
                        // A null countryId leaves selectedCountry as clear() left it.
                        if (countryId != null) {
                            mypayments.selectedCountry = countryId
                        }
                        break
                    }
                }
            }

            if (mypayments.renewIndex != -1) {
                intent = Intent(this@ExpiredPage, DisCoupon::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (ex: Exception) {
        }

    }

    fun btnViewVehicles_Click() {
        try {
            // Falls back to the first subscription so the vehicle-list screen always receives a
            // non-negative index.
            if (mypayments.renewIndex < 0) {
                mypayments.renewIndex = 0
            }
            intent = Intent(this@ExpiredPage, VehicleListSubscription::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }

    }


    fun lvExpired_ItemClick(position: Int) {
        try {

            // Clears every selected flag, then marks only the tapped position, keeping a single
            // selection that btnRenew_Click will find.
            if (adapter.getItem(position) != null) {
                val lstSubscription = SharedUtilityFunctions.gSubscriptions
                if (lstSubscription != null) {
                    for (i in lstSubscription.indices) {
                        lstSubscription[i].selected = false
                    }
                }

                val lstSelected = SharedUtilityFunctions.gSubscriptions
                if (lstSelected != null) {
                    lstSelected[position].selected = true
                }

                mypayments.renewIndex = position

                val lstRefreshed = SharedUtilityFunctions.gSubscriptions
                if (lstRefreshed != null && lstRefreshed.size > 0) {
                    // A fresh adapter is set over the same list so the changed selected flags are
                    // redrawn.
                    adapter = ExpiredSubListAdapter(this@ExpiredPage, lstRefreshed)
                    lvExpired.adapter = adapter
                }
            }
        } catch (ex: Exception) {
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Runs only when there is no token. With no network it shows NoInternetPage. Otherwise a saved
     * login goes to Launcher, and anything else goes to LoginUserName.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this@ExpiredPage)) {
                intent = Intent(this@ExpiredPage, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val pref_DEFAULT =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val pref_LANG = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)
                val lang = pref_LANG.getString("lang", "")
                // The defaults "" and "GB" cover absent keys, so these getString results are
                // non-null unless a stored value is.
                SharedUtilityFunctions.lang = lang!!
                SharedUtilityFunctions.langCountryCode = pref_LANG.getString(
                        "countrycode",
                        "GB"
                    )!!
                val user_info = pref_DEFAULT.getString("userinfo", "")
                val accorg = pref_DEFAULT.getString("accorg", "")
                if (!user_info.isNullOrEmpty()) {
                    // Saved login is stored as "<user>~<password>"
                    val separated = user_info.split("~").toTypedArray()
                    if (separated.size == 2) {
                        intent = Intent(this@ExpiredPage, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", separated[0])
                        intent.putExtra("EXTRA_PASSWORD", separated[1])
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // The unusable saved login is blanked before moving to the login screen.
                        val edit_default = pref_DEFAULT.edit()
                        edit_default.putString("userinfo", "")
                        edit_default.apply()
                        edit_default.commit()

                        intent = Intent(this@ExpiredPage, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // This checks the value read from preferences. On first run the device
                    // language is kept if it is ar, fr, es or zh; otherwise "en" is stored.
                    if (lang.isNullOrEmpty()) {
                        val edit_lang = pref_LANG.edit()
                        val langCurrent = Locale.getDefault().language
                        if (langCurrent == "ar" || langCurrent == "fr" || langCurrent == "es" || langCurrent == "zh") {
                            edit_lang.putString("lang", langCurrent)
                            edit_lang.apply()
                            edit_lang.commit()
                            SharedUtilityFunctions.lang = langCurrent
                        } else {
                            edit_lang.putString("lang", "en")
                            edit_lang.apply()
                            edit_lang.commit()
                            SharedUtilityFunctions.lang = "en"
                        }
                    }
                    // Login opens after a 1000 ms delay. The pending callback is removed in
                    // onDestroy.
                    handler.postDelayed({
                        intent = Intent(this@ExpiredPage, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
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
