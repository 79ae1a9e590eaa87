/*
 * Collects card details for a subscription renewal, checks them, turns them into a Stripe card
 * token and passes the token to the RenewalService view model to charge. The view model's
 * mapPayResult then decides whether the screen moves on to ExpiredPage4 or shows a failure dialog
 * that leads back to Launcher. When SharedUtilityFunctions.pvtToken is empty, onCreate skips all
 * of this and startScreens sends the user to Launcher or login. The screen reads mypayments
 * (renewIndex, payableTotal, billing address and country) and
 * SharedUtilityFunctions.gSubscriptions, and uses click_count to stop a second payment from
 * starting while one is in flight. initControls must run before initObserve or btnNext_Click,
 * because both use the lateinit views it binds.
 */
package com.map.avlview.screens

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.model.CardAVL
import com.map.avlview.model.Subscription
import com.map.avlview.services.RenewalController
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.Address
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token
import java.util.Locale

/**
 * Payment step of the renewal flow; every way out of it finishes this activity before starting the
 * next one, with the same slide animation.
 */
class ExpiredPage3 : AppCompatActivity() {

    /**
     * Card form fields, read and trimmed in btnNext_Click; the year field is only checked for
     * being a non-zero number.
     */
    lateinit var edt_bill_cardname: EditText
    lateinit var edt_bill_cardno: EditText
    lateinit var edt_bill_month: EditText
    lateinit var edt_bill_ccv: EditText
    lateinit var edt_bill_year: EditText
    lateinit var btnNext: Button
    lateinit var pnlParent: RelativeLayout
    /**
     * Progress dialog assigned by showProgress; because it is lateinit, dismissProgress's delayed
     * task needs showProgress to have run first, and onDestroy checks isInitialized before
     * touching it.
     */
    lateinit var dialog: AlertDialog
    /**
     * Activity-scoped view model, created lazily on first access, which is initObserve.
     */
    private val viewModel by viewModels<RenewalService>()
    /**
     * Main-looper handler, so the delayed dismiss and navigation tasks run on the UI thread;
     * onDestroy clears everything posted to it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * 0 means a payment may start; btnNext_Click sets it to 1, every failure path sets it back to
     * 0, and success leaves the screen.
     */
    var click_count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {

            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_expired_page3)
            initControls()
            // A non-empty pvtToken is taken as a signed-in session; otherwise startScreens decides
            // where to go.
            if(SharedUtilityFunctions.pvtToken!="") {
                initObserve()

                // renewIndex of -1 means no subscription was picked; initControls stops at the
                // same check before attaching the click listener, so the pay button does nothing
                // then.
                if (mypayments.renewIndex == -1) return
                // Label is the pay text, a space, then payableTotal, matching what initControls
                // already set.
                btnNext.text = resources.getString(R.string.lang_sub_buttontxt_pay) +" "+ mypayments.payableTotal

            }else{
                startScreens()
            }
        }catch(e:Exception){}
    }

    /**
     * Binds the views, sets up the toolbar, then attaches the touch and click listeners only when
     * a subscription is selected.
     */
    fun initControls(){
        try{
            edt_bill_cardname = this.findViewById(R.id.edt_bill_cardname)
            edt_bill_cardno = this.findViewById(R.id.edt_bill_cardno)
            edt_bill_month = this.findViewById(R.id.edt_bill_month)
            edt_bill_ccv = this.findViewById(R.id.edt_bill_ccv)
            edt_bill_year = this.findViewById(R.id.edt_bill_year)
            btnNext = this.findViewById(R.id.btnNext)
            pnlParent = this.findViewById(R.id.pnlParent)


            val toolbar: Toolbar = findViewById(R.id.toolbarExpPage3)
            toolbar.setTitleTextColor(Color.BLACK)
            toolbar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolbar)
            // Hides the action bar title and blanks the toolbar's own title, so only the back
            // arrow shows.
            if (supportActionBar != null) {
                getSupportActionBar()?.setDisplayShowTitleEnabled(false);
            }
            toolbar.title = ""
            toolbar.subtitle = ""
            toolbar.setNavigationOnClickListener(View.OnClickListener {
                toolbar_NavigationClick()
            })
            if(mypayments.renewIndex==-1) return
            btnNext.text = resources.getString(R.string.lang_sub_buttontxt_pay)+" "+mypayments.payableTotal

            // Returning true consumes touches on the background panel; the touch only hides the
            // keyboard.
            pnlParent.setOnTouchListener(View.OnTouchListener { v, event ->
                pnlParent_Touch()
                true
            })


            btnNext.setOnClickListener {
                btnNext_Click()
            }

        }catch(e:Exception){
        }
    }



    /**
     * Observes with this activity as lifecycle owner, so results arrive only while it is started
     * and the observer is dropped on destroy; each map key is read as a string, and a missing key
     * becomes "".
     */
    fun initObserve(){
        viewModel.mapPayResult.observe(this, Observer {
            if(it!=null){
                val status = if(it["status"]==null) "" else it["status"].toString()
                val chargeStatus = if(it["chargeStatus"]==null) "" else it["chargeStatus"].toString()
                val renewStatus = if(it["renewStatus"]==null) "" else it["renewStatus"].toString()
                val invoiceStatus = if(it["invoiceStatus"]==null) "" else it["invoiceStatus"].toString()


                // invoiceStatus is a non-null String here, so this block always runs and
                // invoicePath is overwritten on every result, with "" when the key is absent.
                invoiceStatus?.let{
                    RenewalController.Factory.invoicePath = it.toString()
                }



                // All three checks must pass: status "S" or "E4", chargeStatus "succeeded",
                // renewStatus "S". For example "E4"/"succeeded"/"S" goes to ExpiredPage4, while
                // "S"/"pending"/"S" shows the failure dialog.
                if((status=="S" || status=="E4") && chargeStatus=="succeeded" && renewStatus=="S"){
                    intent = Intent(this, ExpiredPage4::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }else{
                    // Resets the double-tap guard; the dialog's only button still leaves for
                    // Launcher.
                    click_count=0
                    val title = resources.getString(R.string.lang_payfailed)
                    val msg = resources.getString(R.string.lang_msg_paymentfailed)
                    val btn_txt = resources.getString(R.string.lang_ok)
                    buildAlertDialog(title, msg, btn_txt)
                }
            }else{
                // A null result counts as a failed payment.
                click_count=0
                val title = resources.getString(R.string.lang_payfailed)
                val msg = resources.getString(R.string.lang_msg_paymentfailed)
                val btn_txt = resources.getString(R.string.lang_ok)
                buildAlertDialog(title, msg, btn_txt)
            }
        })
    }

    /**
     * Back goes to ExpiredPage3Card when EXTRA_ORIGIN is "CARD"; a missing key reads as the string
     * "null", so it goes to ExpiredPage2.
     */
    fun toolbar_NavigationClick(){
        try{
            val bundle :Bundle ?=intent.extras
            var extras = if (bundle==null) "" else  bundle.get("EXTRA_ORIGIN").toString()

            if(extras=="CARD") {
                intent = Intent(this, ExpiredPage3Card::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else {
                intent = Intent(this, ExpiredPage2::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch(e:Exception){}
    }

    /**
     * Hides the soft keyboard using the panel's window token when the background is touched.
     */
    fun pnlParent_Touch(){
        try{
            val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                pnlParent.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }catch(e:Exception){}
    }

    /**
     * Checks the form, marks the subscription's stripeId, builds CardParams and asks Stripe for a
     * token; the answer comes back through stripePaymentProcess.
     */
    fun btnNext_Click(){
        try {
            // A second tap while a payment is in flight is ignored.
            if (click_count > 0) return
            click_count++
            mypayments.gStripeCardSource = null

            // Name, number, month and CVC must be non-empty; the year is checked just below.
            var isValid =
                    if(edt_bill_cardname.text.isNullOrEmpty() || edt_bill_cardno.text.isNullOrEmpty() || edt_bill_month.text.isNullOrEmpty() || edt_bill_ccv.text.isNullOrEmpty()) false else true

            var mm=0
            var yy=0
            // isNullOrBlank rejects whitespace-only input, and toInt rejects text such as "1a".
            // The month must be 1 to 12 and the year any non-zero integer, so "13"/"24" fails
            // while "7"/"2024" passes.
            if(edt_bill_month.text.isNullOrBlank() || edt_bill_year.text.isNullOrBlank()) isValid =false
            else{
                // A month or year that is not a number makes the card invalid
                try {
                    mm= edt_bill_month.text.toString().toInt()
                    yy= edt_bill_year.text.toString().toInt()
                    if(mm==0 || yy==0 || mm<1 || mm>12) isValid = false
                }catch(e:Exception){
                    isValid = false
                }
            }


            // Resets click_count so the user can correct the form and tap again.
            if(!isValid){
                click_count=0
                val txt_title = this.resources.getString(R.string.lang_sub_txt_renewal)
                val txt_msg = this.resources.getString(R.string.lang_sub_card_valid_msg)
                val btnText = this.resources.getString(R.string.lang_ok)
                GeneralUtil.ShowAlertDialogOnError(this, txt_title, txt_msg, btnText)
                return
            }

           btnNext.text = resources.getString(R.string.lang_pls_wait)

            val subscription: List<Subscription>? = SharedUtilityFunctions.gSubscriptions

            // A stripeId holding the text "null" is turned into a real null; an out-of-range
            // renewIndex throws here and lands in the catch, which resets click_count.
            subscription?.let{
                SharedUtilityFunctions.gSubscriptions?.let {
                    if (it[mypayments.renewIndex].stripeId != null) {
                        if(it[mypayments.renewIndex].stripeId.equals("null")) it[mypayments.renewIndex].stripeId = null
                    }
                }
            }


            // Card values come from the trimmed fields plus the billing data from mypayments;
            // month and year were already parsed, so the later toInt calls cannot fail.
            val card = CardAVL()
            card.addressLine1=mypayments.bill_addr
            card.addressCountry=mypayments.bill_country
            card.name=edt_bill_cardname.text.toString().trim()
            card.cvcCheck=edt_bill_ccv.text.toString().trim()
            card.expMonth=mm.toString()
            card.expYear=yy.toString()
            card.number=edt_bill_cardno.text.toString().trim()

            // Only country and address line come from billing data; the other address parts are
            // empty.
            val addrs = Address(
                "",
                card.addressCountry,
                card.addressLine1,
                "",
                ""
            )

            val cardToSave = CardParams(
                card.number,
                card.expMonth.toInt(),
                card.expYear.toInt(),
                card.cvcCheck

                , card.name
                , addrs)

            // Shown before the asynchronous token request; on this screen it is dismissed only
            // when the token fails, or in onDestroy.
            showProgress("")
            val stripe = Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY")

            // Token creation is asynchronous; success passes the token on and any error passes
            // null, so stripePaymentProcess handles both outcomes.
            stripe!!.createCardToken(cardToSave!!, callback=object: ApiResultCallback<Token>{
                override fun onSuccess(result: Token) {
                    stripePaymentProcess(result)
                }

                override fun onError(e: Exception) {
                    stripePaymentProcess(null)
                }
            })
        }catch(e:Exception){
            // Any exception above re-enables the button for another try.
            click_count=0
        }
    }

    /**
     * Checks the network first, then either hands the token to doPaymentProcessStripe, whose
     * result arrives in the mapPayResult observer, or shows the card-failed alert.
     */
    fun stripePaymentProcess(token: Token?) {
        try{
           if(!GeneralUtil.isNetworkAvailable(this)){
               intent = Intent(this, NoInternetPage::class.java)
               finish()
               startActivity(intent)
               overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
           }else if(token!=null){
                // do payment
                viewModel.doPaymentProcessStripe( token ,null)

           }else{
               // On a missing token, click_count is reset so the user can retry, and the progress
               // dialog closes one second later through the handler.
               var temp_btnText = btnNext.text.toString()
               click_count=0
               dismissProgress()
               btnNext.text = temp_btnText
               var txt_title=this.resources.getString(R.string.lang_sub_txt_renewal)
               val txt_msg=this.resources.getString(R.string.lang_msg_cardfailed)
               val btnText = this.resources.getString(R.string.lang_ok)
               GeneralUtil.ShowAlertDialogOnError(this ,txt_title , txt_msg , btnText )
           }
        }catch(e:Exception){}
    }

    /**
     * Non-cancelable dialog whose only button opens Launcher; it returns true even when showing
     * fails.
     */
    fun buildAlertDialog(title: String, msg:String, buttonAcceptText:String):Boolean{
        try{
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(title)
            builder.setMessage(msg)
            builder.setPositiveButton(buttonAcceptText) { dialog, _ ->
                loadLauncher()
                dialog.cancel()
            }
            // Create the alert dialog
            var alertDialog = builder.create()
            alertDialog.setCancelable(false)
            // Finally, display the alert dialog
            alertDialog.show()
        }catch(e:Exception){}
        return true
    }

    /**
     * Marks sub_check_success as "N", then opens Launcher with saved credentials. userinfo is
     * split on '~' and needs at least two parts: "abc~xyz" gives abc and xyz, and "abc~x~y" gives
     * abc and x.
     */
    fun loadLauncher(){
        try {
            var shrdPrefs = getSharedPreferences(ConstantValues.PREF_DEFAULT, (ConstantValues.PRIVATE_MODE.toInt()))
            var shrdPrefsEditor = shrdPrefs!!.edit()
            var userInfo = shrdPrefs.getString("userinfo", "")
            shrdPrefsEditor.putString("sub_check_success" , "N")
            // apply writes the preference in the background; the value is already visible to later
            // reads in this process.
            shrdPrefsEditor.apply()

            var accorg = shrdPrefs.getString("accorg", "")
            var username = ""
            var password = ""

            if (!userInfo.isNullOrEmpty()) {
                var temp_user_info = userInfo.trim().split('~')
                if(temp_user_info.size>=2){
                    username = temp_user_info.get(0)
                    password = temp_user_info.get(1)
                }
            }
            intent = Intent(this, Launcher::class.java)
            intent.putExtra("EXTRA_USER_NAME", username)
            intent.putExtra("EXTRA_PASSWORD", password)
            intent.putExtra("EXTRA_ORG_CODE", accorg )
            finish()
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
        }catch(e:Exception){}
    }


    /**
     * Each call replaces the dialog reference, so only the newest dialog is reachable for
     * dismissal.
     */
    fun showProgress(msg: String) {
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog!!.show()
    }

    /**
     * Dismisses after a 1000 ms delay on the main handler; onDestroy removes the task if the
     * screen closes first.
     */
    private fun dismissProgress() {
        handler.postDelayed(Runnable {
            dialog!!.dismiss()
        }, 1000)
    }

    /**
     * Runs the default back handling, then opens the same previous screen as the toolbar arrow.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        try {
            val bundle :Bundle ?=intent.extras
            var extras = if (bundle==null) "" else  bundle.get("EXTRA_ORIGIN").toString()

            if(extras=="CARD") {
                intent = Intent(this, ExpiredPage3Card::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else {
                intent = Intent(this, ExpiredPage2::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }catch(e:Exception){}
    }

    /**
     * Used when there is no pvtToken. It loads the language settings, then goes to Launcher with
     * saved credentials, or to LoginUserName when none are usable.
     */
    fun startScreens() {
        try{
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }else {
                // Mode 0 is Context.MODE_PRIVATE.
                var shrdPrefs = getSharedPreferences(ConstantValues.PREF_DEFAULT, (0))
                var shrdPrefsLang = getSharedPreferences(ConstantValues.PREF_LANG, 0)
                val loc_lang = shrdPrefsLang!!.getString("lang", "")
                SharedUtilityFunctions.lang = loc_lang.toString()
                // The country code falls back to "GB" when none is stored.
                SharedUtilityFunctions.langCountryCode = shrdPrefsLang!!.getString("countrycode", "GB").toString()

                var userInfo = shrdPrefs.getString("userinfo", "")
                var accorg = shrdPrefs.getString("accorg", "")

                var username = ""
                var password = ""

                if (!userInfo.isNullOrEmpty()) {
                    val temp_user_info = userInfo.split("~")
                    // Exactly two parts are needed here: "a~b" goes to Launcher, while "a~b~c"
                    // clears userinfo and goes to LoginUserName.
                    if (temp_user_info.size == 2) {
                        username = temp_user_info[0]
                        password = temp_user_info[1]
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", username)
                        intent.putExtra("EXTRA_PASSWORD", password)
                        intent.putExtra("EXTRA_ORG_CODE", accorg)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // apply then commit; commit writes to disk synchronously before the screen
                        // switch.
                        val shrdPrefsEditor = shrdPrefs.edit()
                        shrdPrefsEditor!!.putString("userinfo", "")
                        shrdPrefsEditor!!.apply()
                        shrdPrefsEditor!!.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // Login

                    if(loc_lang.isNullOrEmpty()) {
                        val shrdPrefsLangEditor = shrdPrefsLang!!.edit()
                        var langCode = Locale.getDefault().language
                        // Only these device languages are kept; any other, such as "de", is stored
                        // as "en".
                        if (langCode == "ar" || langCode == "fr" || langCode == "es"|| langCode == "zh") {
                            shrdPrefsLangEditor!!.putString("lang", langCode)
                            shrdPrefsLangEditor!!.apply()
                            shrdPrefsLangEditor!!.commit()
                            SharedUtilityFunctions.lang = langCode
                        } else {
                            shrdPrefsLangEditor!!.putString("lang", "en")
                            shrdPrefsLangEditor!!.apply()
                            shrdPrefsLangEditor!!.commit()
                            SharedUtilityFunctions.lang = "en"
                        }

                    }


                    // Login opens after a one-second delay; onDestroy removes this task if the
                    // activity is destroyed first.
                    handler.postDelayed(Runnable {
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }, 1000)
                }
            }
        }catch(e:Exception){

        }

    }

    /**
     * Clears pending handler tasks and dismisses the progress dialog only if showProgress ever
     * created one.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Work still waiting on the handler would otherwise run after this screen is gone.
        handler.removeCallbacksAndMessages(null)
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
