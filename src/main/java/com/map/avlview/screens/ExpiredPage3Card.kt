/*
 * Runs the card-payment step of renewing an expired subscription. It shows the chosen plan, rate
 * and total, lists the stored Stripe cards and charges the selected one. onCreate wires the views
 * and the payment-result observer first. It then either fills the screen from the shared renewal
 * state in mypayments and SharedUtilityFunctions or, with no private token, sends the user back to
 * sign in. A payment goes from btnNext_Click to a Yes/No dialog, then accept_Click calls the view
 * model, and the mapPayResult observer picks between the next page and a failure dialog. Each exit
 * finishes this activity and starts the next one with the same slide animation.
 */
package com.map.avlview.screens

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.modeladapter.CardDetailsAdapter
import com.map.avlview.services.RenewalController
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService
import java.util.Locale

class ExpiredPage3Card : AppCompatActivity() {

    lateinit var txtSelPlan: TextView
    lateinit var txtSelRate: TextView
    lateinit var lvCardDetails: ListView
    lateinit var btnNext: Button
    lateinit var llLater: LinearLayout
    lateinit var llNewCard: LinearLayout
    lateinit var txt_addnewCard: TextView
    /**
     * Stays null until fillCards or a list tap builds it, and lvCardDetails_ItemClick reads the
     * tapped card through it.
     */
    var adapter: CardDetailsAdapter? = null

    private val viewModel: RenewalService by viewModels()
    /**
     * Bound to the main looper so that delayed navigation runs on the UI thread. startScreens
     * posts to it and onDestroy clears it.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Blocks a second charge. accept_Click sets it and btnNext_Click checks it. Nothing in this
     * class sets it back to false, so after one attempt the Pay button does nothing for the rest
     * of this activity's life.
     */
    var paymentStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expiredpage3_card)

        // Init UI
        initControls()
        // Registered before any payment can start, so a result from doPaymentProcessStripe always
        // has a listener. The observer is tied to this activity's lifecycle.
        initObserve()

        // A non-empty private token means the session can show renewal state. An empty one sends
        // the user through startScreens to log in again.
        if (SharedUtilityFunctions.pvtToken != "") {
            initValues()
        } else {
            startScreens()
        }
    }

    /**
     * Must run before initValues and the click handlers, because they all use the lateinit views
     * assigned here.
     */
    fun initControls() {
        try {
            val toolbarExpPage3Card = findViewById<Toolbar>(R.id.toolbarExpPage3Card)
            toolbarExpPage3Card.setTitleTextColor(Color.BLACK)
            toolbarExpPage3Card.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbarExpPage3Card)
            val ab = supportActionBar
            ab?.setDisplayShowTitleEnabled(false)
            toolbarExpPage3Card.title = ""
            toolbarExpPage3Card.subtitle = ""

            toolbarExpPage3Card.setNavigationOnClickListener { toolbar_NavigationClick() }

            txtSelPlan = findViewById(R.id.txtSelPlan)
            txtSelRate = findViewById(R.id.txtSelRate)
            lvCardDetails = findViewById(R.id.lvCardDetails)
            btnNext = findViewById(R.id.btnNext)
            llLater = findViewById(R.id.llLater)
            llNewCard = findViewById(R.id.llNewCard)
            txt_addnewCard = findViewById(R.id.txt_addnewCard)

            lvCardDetails.divider = null

            btnNext.setOnClickListener { btnNext_Click() }
            llLater.setOnClickListener { btnLater_Click() }
            llNewCard.setOnClickListener { btnNewCard_Click() }

            // The list position is passed on unchanged. lvCardDetails_ItemClick relies on it
            // matching the index in gStripeCardInfo, since the adapter is built over that same
            // list.
            lvCardDetails.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ -> lvCardDetails_ItemClick(position) }
        } catch (ex: Exception) {
        }
    }

    fun initObserve() {
        viewModel.mapPayResult.observe(this) { res ->
            if (res != null) {
                // A missing key becomes an empty string, so an absent field fails the success test
                // instead of throwing.
                val statusOfPayment = res["status"] ?: ""
                val chargeStatus = res["chargeStatus"] ?: ""
                val renewStatus = res["renewStatus"] ?: ""
                val invoiceStatusReceived = res["invoiceStatus"] ?: ""

                // Save invoice path
                RenewalController.invoicePath = invoiceStatusReceived.toString()

                // Success needs all three conditions: status S or E4, chargeStatus "succeeded" and
                // renewStatus "S". For example, E4 with succeeded and S opens ExpiredPage4, while
                // S with chargeStatus "failed" shows the failure dialog, whose OK button calls
                // loadLauncher. The invoice path above is saved in either case.
                if ((statusOfPayment == "S" || statusOfPayment == "E4") && chargeStatus == "succeeded" && renewStatus == "S") {
                    intent = Intent(this, ExpiredPage4::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                } else {
                    buildAlertDialog(
                        resources.getString(R.string.lang_payfailed),
                        resources.getString(R.string.lang_msg_paymentfailed),
                        resources.getString(R.string.lang_ok)
                    )
                }
            } else {
                // A null result counts as a failure and gets the same one-button dialog.
                buildAlertDialog(
                    resources.getString(R.string.lang_payfailed),
                    resources.getString(R.string.lang_msg_paymentfailed),
                    resources.getString(R.string.lang_ok)
                )
            }
        }
    }

    fun initValues() {
        try {
            // -1 means no subscription is chosen. Returning here leaves the plan, rate, button
            // text and card list unfilled.
            if (mypayments.renewIndex == -1) {
                return
            }
            var gPlanName = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.plan ?: ""
            txtSelPlan.text = gPlanName
            txtSelRate.text = mypayments.selRate
            // The button reads the pay label, a space, then the total. For example, label L and
            // payableTotal 25.00 give "L 25.00".
            btnNext.text = "${resources.getString(R.string.lang_sub_buttontxt_pay)} ${mypayments.payableTotal}"

            // The Later link appears only once the values load, and accept_Click hides it again
            // while a payment runs.
            llLater.visibility = View.VISIBLE
            // fillCards may leave this screen for card entry when no cards are stored.
            fillCards()
        } catch (ex: Exception) {
        }
    }

    /**
     * The back arrow starts ExpiredPage2 fresh rather than popping the back stack.
     */
    fun toolbar_NavigationClick() {
        intent = Intent(this, ExpiredPage2::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun btnNext_Click() {
        try {
            if (paymentStarted) {
                return
            }



            // Each selected card overwrites the one before, so if several are flagged the last in
            // the list wins. If none is flagged, the source stored earlier stays in place.
            SharedUtilityFunctions.gStripeCardInfo?.forEachIndexed { index, card ->
                if (card.selected) {
                    mypayments.gStripeSelectedCard = card
                    mypayments.gStripeCardSource = card.id
                }
            }
            val stripeCardSource = mypayments.gStripeCardSource
            // With no card source the tap does nothing. Otherwise a Yes/No confirmation opens, and
            // Yes leads to accept_Click.
            if (!stripeCardSource.isNullOrEmpty()) {
                buildAlertDialog(
                    resources.getString(R.string.lang_sub_txt_renewal),
                    resources.getString(R.string.lang_sub_pay_confirmmsg),
                    resources.getString(R.string.lang_text_yes),
                    resources.getString(R.string.lang_text_no)
                )
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Confirmation dialog: the positive button runs accept_Click and then closes, and the negative
     * button only closes. It is non-cancelable, so the back key or an outside tap cannot dismiss
     * it. It returns true whether or not the dialog was shown.
     */
    fun buildAlertDialog(
        title: String,
        msg: String,
        buttonAcceptText: String,
        buttonCancelText: String
    ): Boolean {
        try {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
            dialogBuilder.setMessage(msg)

            dialogBuilder.setPositiveButton(buttonAcceptText) { dialog: DialogInterface, _ ->
                accept_Click()
                dialog.cancel()
            }

            dialogBuilder.setNegativeButton(buttonCancelText) { dialog: DialogInterface, _ ->
                dialog.cancel()
            }

            val dialog = dialogBuilder.create()
            dialog.setCancelable(false)
            dialog.show()
        } catch (ex: Exception) {
        }
        return true
    }

    fun accept_Click() {
        try {
            // The flag and the UI change come first, so a repeat tap during the request is ignored
            // and Later cannot be used mid-payment.
            paymentStarted = true
            llLater.visibility = View.INVISIBLE
            btnNext.text = resources.getString(R.string.lang_pls_wait)

            // Here the first selected card wins, unlike btnNext_Click, which keeps the last. With
            // a single selected card, both pick the same one.
            SharedUtilityFunctions.gStripeCardInfo?.let { cards ->
                for (card in cards) {
                    if (card.selected) {
                        mypayments.gStripeSelectedCard = card
                        break
                    }
                }
            }

            // A stripe id stored as the text "null" means no stripe id
            SharedUtilityFunctions.gSubscriptions?.let { subscriptions ->
                subscriptions[mypayments.renewIndex]?.let { selSub ->
                    val sId = selSub.stripeId
                    if (sId != null && sId == "null") {
                        subscriptions[mypayments.renewIndex].stripeId = null
                    }
                }
            }

            // Payment only runs when the selected subscription has a stripe id. When the id is
            // null, the payment-failed message shows, whose button leaves through loadLauncher.
            val sStripeID = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.stripeId
            if (sStripeID != null) {
                // Checks connectivity before charging. When offline, the app goes to
                // NoInternetPage and no payment request is made.
                if (!GeneralUtil.isNetworkAvailable(this)) {
                    intent = Intent(this, NoInternetPage::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                } else {
                    // The result arrives asynchronously through mapPayResult, observed in
                    // initObserve. The first argument is passed as null and the second is the card
                    // chosen above.
                    viewModel.doPaymentProcessStripe(
                        null,
                        mypayments.gStripeSelectedCard
                    )
                }
            } else {
                buildAlertDialog(
                    resources.getString(R.string.lang_payfailed),
                    resources.getString(R.string.lang_msg_paymentfailed),
                    resources.getString(R.string.lang_ok)
                )
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * One-button dialog used for payment failures. Its OK button always calls loadLauncher, so a
     * failure leaves this screen. The argument count selects this overload rather than the Yes/No
     * confirmation.
     */
    fun buildAlertDialog(
        title: String,
        msg: String,
        buttonAcceptText: String
    ): Boolean {
        try {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
            dialogBuilder.setMessage(msg)

            dialogBuilder.setPositiveButton(buttonAcceptText) { dialog: DialogInterface, _ ->
                loadLauncher()
                dialog.cancel()
            }

            val dialog = dialogBuilder.create()
            dialog.setCancelable(false)
            dialog.show()
        } catch (ex: Exception) {
        }
        return true
    }

    fun loadLauncher() {
        try {
            val prefDeflt: SharedPreferences =
                getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
            val edtDefalt = prefDeflt.edit()
            val userInfo = prefDeflt.getString("userinfo", "")
            // Stores "N" under sub_check_success before relaunching. apply writes it
            // asynchronously.
            edtDefalt.putString("sub_check_success", "N")
            edtDefalt.apply()
            val accOrg = prefDeflt.getString("accorg", "")

            var uname = ""
            var passwd = ""
            if (!userInfo.isNullOrEmpty()) {
                // userinfo holds a name and a password joined by "~". For example, "u1~p1" gives
                // user u1 and password p1. Fewer than two parts sends empty strings, and parts
                // after the second are ignored.
                val users = userInfo.trim().split("~").toTypedArray()
                if (users.size >= 2) {
                    uname = users[0]
                    passwd = users[1]
                }
            }
            intent = Intent(this, Launcher::class.java)
            intent.putExtra("EXTRA_USER_NAME", uname)
            intent.putExtra("EXTRA_PASSWORD", passwd)
            intent.putExtra("EXTRA_ORG_CODE", accOrg)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

    /**
     * Later returns to ExpiredPage without paying.
     */
    fun btnLater_Click() {
        intent = Intent(this, ExpiredPage::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    fun btnNewCard_Click() {
        try {
            intent = Intent(this, ExpiredPage3::class.java)
            // Marks the launch with origin CARD. The redirect to ExpiredPage3 in fillCards sends
            // no such extra.
            intent.putExtra("EXTRA_ORIGIN", "CARD")
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (ex: Exception) {
        }
    }

    fun lvCardDetails_ItemClick(position: Int) {
        try {
            val usercard = adapter?.getItem(position)

            if (usercard != null) {
                // Keeps a single selection: every flag is cleared, then the tapped position is
                // set.
                SharedUtilityFunctions.gStripeCardInfo?.let { cards ->
                    for (i in cards.indices) {
                        cards[i]?.selected = false
                    }
                }

                SharedUtilityFunctions.gStripeCardInfo?.get(position)?.selected = true
                mypayments.gStripeSelectedCard = usercard
                mypayments.gStripeCardSource = usercard.id

                val userCards = SharedUtilityFunctions.gStripeCardInfo
                if (userCards != null && userCards.size > 0) {
                    // A new adapter over the same list makes the rows redraw with the updated
                    // selection flags.
                    adapter = CardDetailsAdapter(this, userCards)
                    lvCardDetails.adapter = adapter
                }
            }
        } catch (ex: Exception) {
        }
    }

    fun fillCards() {
        try {
            // With no stored cards, the screen jumps straight to ExpiredPage3 to add one and stops
            // here.
            if (SharedUtilityFunctions.gStripeCardInfo == null || SharedUtilityFunctions.gStripeCardInfo!!.size == 0) {
                intent = Intent(this, ExpiredPage3::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                return
            }
            SharedUtilityFunctions.gStripeCardInfo?.let { cards ->
                adapter = CardDetailsAdapter(this, cards)
                lvCardDetails.adapter = adapter
            }
        } catch (ex: Exception) {
        }
    }

    fun startScreens() {
        try {
            // When offline, the app goes to NoInternetPage before any preference is read.
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val prefDefault = getSharedPreferences(
                    ConstantValues.PREF_DEFAULT,
                    Context.MODE_PRIVATE
                )

                val prefLang = getSharedPreferences(ConstantValues.PREF_LANG, Context.MODE_PRIVATE)

                // Set language and country global variables
                SharedUtilityFunctions.lang = prefLang.getString("lang", "")
                // The country code falls back to GB, and the language falls back to an empty
                // string when none was saved.
                SharedUtilityFunctions.langCountryCode = prefLang.getString("countrycode", "GB")


                val usinfo = prefDefault.getString("userinfo", "")
                val orgIn = prefDefault.getString("accorg", "")

                if (!usinfo.isNullOrEmpty() && usinfo.isNotEmpty()) {
                    val users = usinfo.split("~").toTypedArray()
                    // This path needs exactly two parts, stricter than the at-least-two rule in
                    // loadLauncher. "u1~p1" opens Launcher with the credentials and org code. "u1"
                    // or "a~b~c" clears the saved userinfo and opens LoginUserName.
                    if (users.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", users[0])
                        intent.putExtra("EXTRA_PASSWORD", users[1])
                        intent.putExtra("EXTRA_ORG_CODE", orgIn)

                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        val edit = prefDefault.edit()
                        edit.putString("userinfo", "")
                        edit.apply()
                        edit.commit()

                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // Runs only when no language is saved. The device language is kept if it is
                    // en, fr, ar, es or zh, and otherwise en is stored. For example, a device
                    // language of "de" stores "en".
                    if (!prefLang.getString("lang", "").isNullOrEmpty() && prefLang.getString("lang", "")?.isNotEmpty() == true) {
                        // Language already chosen
                    } else {
                        val editor = prefLang.edit()
                        val lang = Locale.getDefault().language
                        when (lang) {
                            "en", "fr", "ar", "es", "zh" -> {
                                editor.putString("lang", lang)
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = lang
                            }
                            else -> {
                                editor.putString("lang", "en")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "en"
                            }
                        }
                    }

                    // Waits 1000 ms on the main handler before opening LoginUserName, whether or
                    // not a language was just saved.
                    handler.postDelayed({
                        intent = Intent(this, LoginUserName::class.java)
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
