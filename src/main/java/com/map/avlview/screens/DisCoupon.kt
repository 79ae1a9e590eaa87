/*
 * Shows the renewal checkout for one subscription and lets the user apply a discount coupon before
 * paying. The subscription is the entry at mypayments.renewIndex in the shared gSubscriptions
 * list. fillRenewalController computes the item total, subtotal, tax and payable amount. It writes
 * them both to the views and to the shared mypayments fields that the payment screens started from
 * here can read. Applying a coupon sends the code to the RenewalService view model, and
 * initObserve receives a tilde-separated reply and recomputes the totals with a percentage
 * discount. Each navigation finishes this screen before or after starting the next one, and a
 * main-thread handler runs the delayed steps.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.model.Subscription
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService
import java.util.Locale

/**
 * Every view field below is lateinit and is bound in initControls, so any method that touches a
 * view must run after initControls has completed.
 */
class DisCoupon : AppCompatActivity() {

    lateinit var edtCouponCode: EditText
    lateinit var btnApply: Button
    lateinit var pnlDiscountApplied: LinearLayout
    lateinit var txtCouponCode: TextView
    lateinit var llClose: LinearLayout
    lateinit var txtItemTotal: TextView
    lateinit var pnlDisCount: LinearLayout
    lateinit var txtCouponDiscount: TextView
    lateinit var txtSubTotal: TextView
    lateinit var pnlTax: LinearLayout
    lateinit var txtTax: TextView
    lateinit var txtTaxRate: TextView
    lateinit var txtTotalPayable: TextView
    lateinit var btnPlaceOrder: Button
    lateinit var pnlDiscountCoupon: LinearLayout
    lateinit var dialog: AlertDialog
    lateinit var txt_dis_apply: TextView
    lateinit var txtItemTotal_lbl: TextView
    lateinit var pnlDiscountApply: LinearLayout


    /**
     * Delivers coupon results asynchronously through its strDisCoupon LiveData, which initObserve
     * subscribes to; getCouponDiscount is only the trigger.
     */
    private val viewModel: RenewalService by viewModels()
    /**
     * Coupon discount as a percentage, parsed from the second part of a successful reply; it is
     * divided by 100 against clsitemTotal to get clsDiscountAmount.
     */
    var clscouponDiscount: Double = 0.0
    var clstaxRate: Double = 0.0
    var clsitemTotal: Double = 0.0
    var clstaxAmount: Double = 0.0
    var clsSubTotal: Double = 0.0
    var clsPayableAmt: Double = 0.0
    /**
     * Absolute discount in the subscription's currency; fillRenewalController subtracts it from
     * the item total, so it must be zeroed before a recompute without a coupon.
     */
    var clsDiscountAmount: Double = 0.0
    /**
     * Bound to the main looper so delayed runnables can touch views; onDestroy clears its pending
     * work.
     */
    val handler = android.os.Handler(Looper.getMainLooper())

    var period: String = ""
    var clstaxAmountString: String = ""
    var clsItemTotalString: String = ""
    var clsPayableAmtString: String = ""
    /**
     * Set when the apply button is pressed and read again when the order is placed.
     */
    var couponCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // Runs before setContentView so the inflated layout picks up the chosen layout
            // direction.
            SharedUtilityFunctions.setLayOutDirection(this);
            setContentView(R.layout.activity_discoupon)
            // Must come first: initObserve and initValues write to the lateinit views, which throw
            // if read before binding.
            initControls()
            initObserve()
            initValues()
            // With a non-empty private token the totals are filled, otherwise startScreens sends
            // the user to the launcher or login flow. initValues has already called
            // fillRenewalController when renewIndex is not -1, so on this branch the totals are
            // computed twice with the same inputs.
            if (SharedUtilityFunctions.pvtToken != "") {
                fillRenewalController()
            } else {
                startScreens()
            }
        } catch (e: Exception) {

        }
    }

    fun initControls() {
        try {
            edtCouponCode = findViewById<EditText>(R.id.edtCouponCode)
            btnApply = findViewById<Button>(R.id.btnApply)
            pnlDiscountApplied = findViewById<LinearLayout>(R.id.pnlDiscountApplied)
            txtCouponCode = findViewById<TextView>(R.id.txtCouponCode)
            llClose = findViewById<LinearLayout>(R.id.llClose)
            txtItemTotal = findViewById<TextView>(R.id.txtItemTotal)
            pnlDisCount = findViewById<LinearLayout>(R.id.pnlDisCount)
            txtCouponDiscount = findViewById<TextView>(R.id.txtCouponDiscount)
            txtSubTotal = findViewById<TextView>(R.id.txtSubTotal)
            pnlTax = findViewById<LinearLayout>(R.id.pnlTax)
            txtTax = findViewById<TextView>(R.id.txtTax)
            txtTaxRate = findViewById<TextView>(R.id.txtTaxRate)
            txtTotalPayable = findViewById<TextView>(R.id.txtTotalPayable)
            btnPlaceOrder = findViewById<Button>(R.id.btnPlaceOrder)
            pnlDiscountCoupon = findViewById<LinearLayout>(R.id.pnlDiscountCoupon)
            txt_dis_apply = findViewById<TextView>(R.id.txt_dis_apply)
            txtItemTotal_lbl = findViewById<TextView>(R.id.txtItemTotal_lbl)
            pnlDiscountApply = findViewById<LinearLayout>(R.id.pnlDiscountApply)

            // INVISIBLE keeps the applied-coupon row's space in the layout, while the discount and
            // tax rows use GONE and collapse until they have values.
            pnlDiscountApplied.visibility = View.INVISIBLE;
            pnlDisCount.visibility = View.GONE;
            pnlTax.visibility = View.GONE;
            val toolbar = findViewById<Toolbar>(R.id.toolbardisCoupon)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            // The title is hidden and blanked so the toolbar shows only the back arrow.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.title = ""
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener {
                toolbar_NavigationClick()
            }

            // Tapping this label only reveals the coupon entry panel; the code is sent later from
            // btnApply.
            txt_dis_apply.setOnClickListener {
                btnApplyDiscount_Click();
            }
            llClose.setOnClickListener {
                btnClose_Click();
            }

            btnApply.setOnClickListener {
                btnApply_Click();
            }

            btnPlaceOrder.setOnClickListener {
                btnPlaceOrder_Click();
            }
        } catch (e: Exception) {

        }
    }

    fun initObserve() {
        // The reply must look like "S~10": parts split on '~', "S" in the first part means success
        // and the second part must parse as a double percentage. Any other first part, or a reply
        // with no '~', shows the invalid-coupon alert and brings back the apply prompt.
        viewModel.strDisCoupon.observe(this) { result ->
            result?.let {
                if (result.contains("~")) {
                    val strResult = result.split('~')
                    if (strResult != null) {
                        if (strResult?.get(0) == "S") {
                            // Stored in mypayments as well, so the discount percentage outlives
                            // this activity.
                            clscouponDiscount = strResult.get(1).toDouble()
                            mypayments.discountbyCoupon = clscouponDiscount
                            pnlDiscountApplied.visibility = View.VISIBLE;
                            txtCouponCode.text = edtCouponCode.text.toString() + " " + resources.getString(R.string.lan_couponapplied);
                            pnlDisCount.visibility = View.VISIBLE;
                            pnlDiscountCoupon.visibility = View.GONE;
                            // Example: clsitemTotal 200.0 and a 10 percent coupon give 200.0 * 10
                            // / 100 = 20.0 as the discount, and the subtotal below becomes 180.0.
                            val getClsDiscountAmount = (clsitemTotal * clscouponDiscount!!) / 100
                            val list = (SharedUtilityFunctions.gSubscriptions as List<Subscription>?)
                            if (list != null) {
                                // Writes the amount into the shared subscription object itself, so
                                // later readers of gSubscriptions see the discount too.
                                list!!.get(mypayments.renewIndex).discount_amount = getClsDiscountAmount;

                                txtCouponDiscount.text =
                                    String.format("%.2f", getClsDiscountAmount) + " " + list!!.get(
                                        mypayments.renewIndex
                                    ).currency
                                clsDiscountAmount = getClsDiscountAmount
                                clsSubTotal = clsitemTotal!! - clsDiscountAmount
                                txtSubTotal.text =
                                    String.format("%.2f", clsSubTotal) + " " + list!!.get(
                                        mypayments.renewIndex
                                    ).currency
                                // Tax here is computed on the discounted subtotal through the
                                // subscription's getTax, which returns both the numeric amount and
                                // its display string.
                                if (list!!.get(mypayments.renewIndex).tax_percent > 0) {
                                    val taxLabel =
                                        if (list!!.get(mypayments.renewIndex).countryId == "SA") "VAT " else "Tax "
                                    val taxColorLabel = "(" + list!!.get(mypayments.renewIndex).tax_percent + "%)"
                                    var colorHtmlString = "";
                                    colorHtmlString = getFormattedText(taxLabel, taxColorLabel);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        txtTaxRate.text = Html.fromHtml(colorHtmlString, Html.FROM_HTML_MODE_LEGACY)
                                    } else {
                                        txtTaxRate.text = Html.fromHtml(colorHtmlString)
                                    }
                                    clstaxAmountString = ""
                                    val (taxAmount, taxAmountString) =
                                        list!!.get(mypayments.renewIndex).getTax(clsSubTotal)
                                    txtTax.text = taxAmountString
                                    clsPayableAmt = clsSubTotal + taxAmount
                                    txtTotalPayable.text =
                                        String.format("%.2f", clsPayableAmt) + " " + list!!.get(
                                            mypayments.renewIndex
                                        ).currency
                                    // After a discount selRate comes from getDisplayQtyDiscount
                                    // with the new payable amount; btnClose_Click switches it back
                                    // to getDisplayQty.
                                    mypayments.selRate = list!!.get(mypayments.renewIndex).getDisplayQtyDiscount(
                                            this@DisCoupon,
                                            clsPayableAmt
                                        )
                                    // payableTotal keeps the formatted text including the
                                    // currency, while amountPayable keeps the raw number.
                                    mypayments.payableTotal = txtTotalPayable.text.toString()
                                    mypayments.amountPayable = clsPayableAmt;
                                } else {
                                    clsPayableAmt = clsSubTotal!!
                                    txtTotalPayable.text =
                                        String.format("%.2f", clsPayableAmt) + " " + list!!.get(
                                            mypayments.renewIndex
                                        ).currency
                                    mypayments.selRate = list!!.get(mypayments.renewIndex).getDisplayQtyDiscount(
                                            this@DisCoupon,
                                            clsPayableAmt
                                        )
                                    mypayments.payableTotal = txtTotalPayable.text.toString()
                                    mypayments.amountPayable = clsPayableAmt;
                                }
                            }
                            // Clears the entry box once the coupon is accepted, so the applied
                            // code appears only in txtCouponCode.
                            edtCouponCode.setText("");
                        } else {
                            val titleMsg = resources.getString(R.string.lang_avlview)
                            val couponInvalidMsg = resources.getString(R.string.lan_invalid_coupon)
                            val btnOk = resources.getString(R.string.lang_ok)
                            // A rejected coupon hides the discount row and shows the apply prompt
                            // again so the user can retry.
                            pnlDisCount.visibility = View.GONE;
                            pnlDiscountApply.visibility = View.VISIBLE;
                            GeneralUtil.ShowAlertDialogOnError(
                                this@DisCoupon,
                                titleMsg,
                                couponInvalidMsg,
                                btnOk
                            )
                        }
                    } else {
                        val titleMsg = resources.getString(R.string.lang_avlview)
                        val failedMsg = resources.getString(R.string.lang_feedback_failed)
                        val btnOk = resources.getString(R.string.lang_ok)
                        pnlDiscountApply.visibility = View.VISIBLE;
                        pnlDisCount.visibility = View.GONE;
                        GeneralUtil.ShowAlertDialogOnError(this@DisCoupon, titleMsg, failedMsg, btnOk)
                    }
                } else {
                    val titleMsg = resources.getString(R.string.lang_avlview)
                    val couponInvalidMsg = resources.getString(R.string.lan_invalid_coupon)
                    val btnOk = resources.getString(R.string.lang_ok)
                    pnlDiscountApply.visibility = View.VISIBLE;
                    pnlDisCount.visibility = View.GONE;
                    GeneralUtil.ShowAlertDialogOnError(this@DisCoupon, titleMsg, couponInvalidMsg, btnOk)
                }
            }
        }
    }

    fun toolbar_NavigationClick() {
        try {
            // While the coupon entry panel is open, back only closes it and restores the apply
            // prompt; otherwise the screen is replaced by ExpiredPage.
            if (pnlDiscountCoupon.visibility == View.VISIBLE) {
                pnlDiscountCoupon.visibility = View.INVISIBLE;
                pnlDiscountApply.visibility = View.VISIBLE;
            } else {
                // finish is called before startActivity, so this screen is not left on the back
                // stack.
                intent = Intent(this, ExpiredPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {

        }
    }

    fun initValues() {
        try {
            // A renewIndex of -1 means no subscription is selected, and nothing is filled.
            if (mypayments.renewIndex != -1) {
                val getSubscriptions = SharedUtilityFunctions.gSubscriptions as List<Subscription>?
                if (getSubscriptions != null) {
                    // Default rate text without any discount, replaced after a coupon succeeds.
                    mypayments.selRate = getSubscriptions!!.get(mypayments.renewIndex).getDisplayQty(
                            this@DisCoupon
                        )
                    val thisstring = resources.getString(R.string.lan_item_total)
                    val lableStrings = thisstring + " "
                    var qyt = "";
                    // A quantity above 1 uses the plural vehicle string; 1 or less uses the
                    // singular.
                    if (getSubscriptions!!.get(mypayments.renewIndex).qty > 1)
                        qyt = resources.getString(R.string.lang_Vehicles)
                    else
                        qyt = resources.getString(R.string.lang_Vehicle)

                    val qytColorLabel =
                        "(" + getSubscriptions!!.get(mypayments.renewIndex).qty.toString() + " " + qyt + ")"
                    // Example: a quantity of 3 gives the grey label text followed by the lighter
                    // "(3 Vehicles)" part.
                    var finalString = getFormattedText(lableStrings, qytColorLabel)
                    // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API
                    // 24, so older devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        txtItemTotal_lbl.text =
                            Html.fromHtml(finalString, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        txtItemTotal_lbl.text = Html.fromHtml(finalString)
                    }
                }
                fillRenewalController()
            }
        } catch (e: Exception) {

        }
    }

    /*---Get formatted text with different color----*/
    fun getFormattedText(str1: String, str2: String): String {
        var colorHtmlString = "";
        try {
            colorHtmlString =
                "<font color=#60606e>" + str1 + "</font><font color=#9da3af>" + str2 + "</font>"
        } catch (e: Exception) {
        }
        return colorHtmlString
    }

    /**
     * Recomputes the totals from the selected subscription and publishes them. The size check
     * guards only an empty list; renewIndex must still point at a valid entry.
     */
    fun fillRenewalController() {
        try {
            val getSubscriptions = SharedUtilityFunctions.gSubscriptions as List<Subscription>?
            if (getSubscriptions != null) {
                if (getSubscriptions!!.size > 0) {
                    // rateId and rate both come from the same rate field, with rateId converted to
                    // Long.
                    mypayments.rateId = getSubscriptions!!.get(mypayments.renewIndex).rate.toLong()
                    mypayments.rate = getSubscriptions!!.get(mypayments.renewIndex).rate
                    mypayments.convFactor = getSubscriptions!!.get(mypayments.renewIndex).convFactor.toInt()
                    clsitemTotal = 0.0;
                    clsItemTotalString = "";
                    // getItemTotal returns the numeric total and its display string as a pair,
                    // destructured here.
                    val (itemTotal, itemTotalString) =
                        getSubscriptions!!.get(mypayments.renewIndex).getItemTotal(mypayments.rate)
                    clsitemTotal = itemTotal
                    clsItemTotalString = itemTotalString
                    txtItemTotal.text = clsItemTotalString
                    // Subtracts whatever discount is currently held; after btnClose_Click this is
                    // 0.0, so the subtotal equals the item total.
                    clsSubTotal = clsitemTotal!! - clsDiscountAmount
                    txtSubTotal.text =
                        String.format("%.2f", clsSubTotal) + " " + getSubscriptions!!.get(
                            mypayments.renewIndex
                        ).currency
                    if (getSubscriptions!!.get(mypayments.renewIndex).tax_percent > 0) {
                        pnlTax.visibility = View.VISIBLE;
                        val taxLabel =
                            if (getSubscriptions!!.get(mypayments.renewIndex).countryId == "SA") "VAT " else "Tax "
                        val taxColorLabel =
                            "(" + getSubscriptions!!.get(mypayments.renewIndex).tax_percent + "%)"
                        var colorHtmlString = "";
                        colorHtmlString = getFormattedText(taxLabel, taxColorLabel);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            txtTaxRate.text = Html.fromHtml(colorHtmlString, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            txtTaxRate.text = Html.fromHtml(colorHtmlString)
                        }

                        clstaxAmountString = ""
                        // In this method tax is taken on clsitemTotal, and the payable amount is
                        // clsitemTotal plus that tax.
                        val (taxAmount, taxAmountString) =
                            getSubscriptions!!.get(mypayments.renewIndex).getTax(clsitemTotal)
                        txtTax.text = taxAmountString
                        clsPayableAmt = clsitemTotal + taxAmount
                        txtTotalPayable.text =
                            String.format("%.2f", clsitemTotal + taxAmount) + " " + getSubscriptions!!.get(
                                mypayments.renewIndex
                            ).currency
                        mypayments.payableTotal = txtTotalPayable.text.toString()
                        mypayments.amountPayable = clsitemTotal + taxAmount;
                    } else {
                        pnlTax.visibility = View.GONE;
                        // Example: with no tax and an item total of 100.0, the payable amount is
                        // 100.0 and the text is "100.00" followed by the currency.
                        clsPayableAmt = clsitemTotal
                        txtTotalPayable.text =
                            String.format("%.2f", (clsitemTotal)) + " " + getSubscriptions!!.get(
                                mypayments.renewIndex
                            ).currency
                        mypayments.payableTotal = txtTotalPayable.text.toString()
                        mypayments.amountPayable = clsitemTotal;
                    }
                    // Whichever branch ran, amountPayable ends equal to clsPayableAmt.
                    mypayments.amountPayable = clsPayableAmt;
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Only swaps panels; the coupon code is not read or sent here.
     */
    fun btnApplyDiscount_Click() {
        try {
            pnlDiscountCoupon.visibility = View.VISIBLE
            pnlDiscountApply.visibility = View.GONE
        } catch (e: Exception) {

        }


    }

    /**
     * Removes an applied coupon. Both the discount percentage and the amount are zeroed before
     * fillRenewalController, because that method subtracts clsDiscountAmount from the item total.
     */
    fun btnClose_Click() {
        try {
            pnlDiscountApplied.visibility = View.INVISIBLE;
            pnlDiscountApply.visibility = View.VISIBLE;
            pnlDisCount.visibility = View.GONE;
            clscouponDiscount = 0.0
            clsDiscountAmount = 0.0
            // Clears the shared copy too, so later screens no longer see a coupon discount.
            mypayments.discountbyCoupon = clsDiscountAmount
            fillRenewalController();
            val list = SharedUtilityFunctions.gSubscriptions as List<Subscription>?
            if (list != null) {
                if (list!!.size > 0) {
                    mypayments.selRate = list!!.get(mypayments.renewIndex).getDisplayQty(
                            this@DisCoupon
                        )
                }
            }
            txtCouponCode.text = ""
        } catch (e: Exception) {

        }
    }


    /**
     * Without a network connection the screen is replaced by NoInternetPage; otherwise the request
     * goes to the view model and the reply comes back through initObserve.
     */
    fun btnApply_Click() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this@DisCoupon)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // Reads the coupon text from the txtCouponCode label, not from the entry box; the
                // request itself sends edtCouponCode below.
                couponCode = txtCouponCode.text.toString()
                val strProgess = resources.getString(R.string.lang_update_progress)
                showProgress(strProgess);
                pnlDiscountCoupon.visibility = View.GONE;
                viewModel.getCouponDiscount(edtCouponCode.text.toString());
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the keyboard using the apply button's window token.
                imm.hideSoftInputFromWindow(btnApply.getWindowToken(), 0)
                // Dismissal is scheduled one second from now by dismissProgress and does not wait
                // for the coupon reply to arrive.
                dismissProgress();
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Replaces the lateinit dialog each time, so dismissProgress closes only the most recent
     * dialog.
     */
    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    /**
     * Must be preceded by showProgress, because the runnable reads the lateinit dialog when it
     * runs one second later.
     */
    private fun dismissProgress() {
        handler.postDelayed(Runnable { dialog.dismiss() }, 1000)
    }


    /**
     * Orders whose selected country is "IN" go to InstaMojoPage; every other country goes to
     * ExpiredPage2.
     */
    fun btnPlaceOrder_Click() {
        try {
            if (mypayments.selectedCountry == "IN") {
                if (couponCode?.length == 0 || couponCode == null) {
                }
                startInstaMojoPayment()
            } else {
                intent = Intent(this, ExpiredPage2::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        } catch (e: Exception) {

        }
    }

    fun startInstaMojoPayment() {
        try {
            intent = Intent(this, InstaMojoPage::class.java)
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        } catch (e: Exception) {

        }
    }

    /**
     * super.onBackPressed already finishes the activity; ExpiredPage is then started with the same
     * slide animation as the toolbar back arrow.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        intent = Intent(this, ExpiredPage::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    /**
     * Reached when there is no private token: it loads the saved language and stored login, then
     * routes to Launcher or LoginUserName.
     */
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                val prefs: SharedPreferences = getSharedPreferences(ConstantValues.PREF_DEFAULT, Context.MODE_PRIVATE)
                val sharedPreferences: SharedPreferences =
                    getSharedPreferences(
                        ConstantValues.PREF_LANG,
                        Context.MODE_PRIVATE
                    )
                // The saved language is copied into the shared state before any routing, with "GB"
                // used as the country code when none is saved.
                val lang: String? = sharedPreferences.getString("lang", "")
                SharedUtilityFunctions.lang = lang;
                SharedUtilityFunctions.langCountryCode = sharedPreferences.getString("countrycode", "GB");
                val pref: String? = prefs.getString("userinfo", "")
                val accorg: String? = prefs.getString("accorg", "")
                if (!pref.isNullOrEmpty()) {
                    // The stored login must split on '~' into exactly two parts, which are passed
                    // to Launcher as user name and password together with the saved organisation.
                    val userInf = pref.split("~")
                    if (userInf.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", userInf.get(0))
                        intent.putExtra("EXTRA_PASSWORD", userInf.get(1))
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // A stored login that is not in two parts is blanked before the user is
                        // sent to the login screen.
                        val editor = prefs.edit();
                        editor.putString("userinfo", "")
                        editor.apply();
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // With no stored login and no saved language, the device language is saved if
                    // it is "ar", "fr", "es" or "zh", and "en" is saved otherwise.
                    if ((lang == null || lang.isEmpty())) {
                        var editor: SharedPreferences.Editor = sharedPreferences.edit();
                        var currentLang = Locale.getDefault().getLanguage();
                        if (currentLang.equals("ar") ||
                            currentLang.equals("fr") ||
                            currentLang.equals("es") ||
                            currentLang.equals("zh")
                        ) {
                            editor.putString("lang", currentLang);
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = currentLang;
                        } else {
                            editor.putString("lang", "en");
                            editor.apply()
                            editor.commit()
                            SharedUtilityFunctions.lang = "en";
                        }
                    }
                    // Login opens after a one-second delay on the main handler; onDestroy removes
                    // this runnable if the screen is destroyed first.
                    handler.postDelayed(Runnable {
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        } catch (e: Exception) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
    }
}
