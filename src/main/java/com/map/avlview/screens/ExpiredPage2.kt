/*
 * Runs the billing-address step of a subscription renewal. When pvtToken is non-empty and a
 * renewal index is chosen, it fills the form from a cached card list or asks the RenewalService
 * view model for the subscription's cards, and it copies that subscription's rate values into
 * mypayments. Card results arrive through the listCard observer, which caches them globally and
 * fills the form from the last card. The Next button checks the form, writes it into mypayments
 * and moves to the card-choice screen or the plain next screen. With no token, it sends the user
 * to Launcher or LoginUserName based on saved preferences.
 */
package com.map.avlview.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.model.CardAVL
import com.map.avlview.model.Subscription
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService
import java.util.Locale

class ExpiredPage2 : AppCompatActivity() {
    lateinit var edt_bill_fname:EditText
    lateinit var edt_bill_addr:EditText
    lateinit var edt_bill_country:EditText
    lateinit var edt_zipcode:EditText
    lateinit var btnNext:Button
    lateinit var pnlParent:RelativeLayout
    lateinit var dialog: AlertDialog
    /**
     * Created lazily and scoped to this activity; its listCard LiveData is the only route by which
     * fetched cards reach this screen.
     */
    private val viewModel by viewModels<RenewalService>()

    /**
     * Runs on the main looper, so delayed work such as dismissing the dialog or the login redirect
     * touches views on the UI thread; onDestroy clears anything still pending.
     */
    val handler = Handler(Looper.getMainLooper())
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
        SharedUtilityFunctions.setLayOutDirection(this)
        setContentView(R.layout.activity_expired_page2)
        // initControls must run before initObserve and the fill methods, because they write into
        // the lateinit view fields; reading a field before it is assigned throws, and the
        // surrounding catch swallows the error.
        initControls()
        initObserve()
 // A non-empty pvtToken takes the renewal path; an empty one hands control to startScreens, which
 // redirects away from this screen.
 if(SharedUtilityFunctions.pvtToken!=""){
     // A renewIndex of -1 means no subscription is selected; returning early leaves the form blank
     // and the rate fields untouched, since the fill methods index gSubscriptions with this value.
     if(mypayments.renewIndex==-1){
         return
     }
     fillBillInfo()
     fillRenewalController()
 }
        else{
     startScreens()
 }
        }catch (ex:Exception){}
    }
    fun initControls(){
        try{
            edt_bill_fname=findViewById(R.id.edt_bill_fname)
            edt_bill_addr=findViewById(R.id.edt_bill_addr)
            edt_bill_country=findViewById(R.id.edt_bill_country)
            edt_zipcode=findViewById(R.id.edt_zipcode)
            btnNext=findViewById(R.id.btnNext)
            pnlParent=findViewById(R.id.pnlParent)
            val toolBar: Toolbar = findViewById(R.id.toolbarExpPage2)
            toolBar.setTitleTextColor(Color.BLACK)
            toolBar.setNavigationIcon(R.drawable.ic_go_back_left_arrow)
            setSupportActionBar(toolBar)
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolBar.setTitle("")
            toolBar.setSubtitle("")
            toolBar.setNavigationOnClickListener(View.OnClickListener {
                toolbar_NavigationClick()
            })
            pnlParent.setOnTouchListener { view, event ->
                pnlParent_Touch()
                true
            }
            btnNext.setOnClickListener {
                btnNext_Click()
            }
        }catch (ex:Exception){}
    }
    fun initObserve(){
        // Null results are ignored, but an empty list is still cached in gStripeCardInfo, so
        // btnNext_Click later routes to ExpiredPage3 because the size is 0.
        viewModel.listCard.observe(this) {
            if (it != null) {
                SharedUtilityFunctions.gStripeCardInfo =it
                if(it.size!=0){
                    // The customer id is copied from the selected subscription only when at least
                    // one card came back.
                    mypayments.gStripeCustId=SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.stripeId
                    fillDefaultPaymentDetails()
                }

            }
        }
    }
    fun toolbar_NavigationClick() {
        // The back arrow returns to DisCoupon and finishes this screen so it does not stay on the
        // stack.
        intent = Intent(this, DisCoupon::class.java)
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
    fun fillBillInfo(){
        try{
            // A card list cached by an earlier fetch is reused with no network call.
            if(SharedUtilityFunctions.gStripeCardInfo!=null){
                fillDefaultPaymentDetails()
            }else{
                // The rateId check below reads mypayments after it has been cleared.
                mypayments.clear()
                if(mypayments.rateId==0L){
                    try {
                        val subscriptions = SharedUtilityFunctions.gSubscriptions
                        if (subscriptions != null) {
                            // An empty or "NA" stripeId is set to null, so such a subscription
                            // skips the card fetch; the "NA" match is case-sensitive because
                            // ignoreCase is false.
                            if (subscriptions[mypayments.renewIndex].stripeId.equals("") ||
                                subscriptions[mypayments.renewIndex].stripeId?.equals(
                                    "NA",
                                    false
                                ) == true
                            ) {
                                subscriptions[mypayments.renewIndex].stripeId = null;
                            }
                            if (subscriptions[mypayments.renewIndex].stripeId != null) {
                                // When offline, the user goes to NoInternetPage instead of a fetch
                                // being started.
                                if (!GeneralUtil.isNetworkAvailable(this)) {
                                    intent = Intent(this, NoInternetPage::class.java)
                                    finish()
                                    startActivity(intent)
                                    overridePendingTransition(
                                        R.anim.left_to_right,
                                        R.anim.right_to_left
                                    )
                                } else {
                                    val message = resources.getString(R.string.lang_fetching)
                                    showProgress(message)
                                    subscriptions[mypayments.renewIndex].stripeId?.let {
                                        // getCards returns nothing here; its result arrives later
                                        // through the listCard observer, which fills the form. The
                                        // progress dialog is dismissed one second after the call
                                        // is made.
                                        viewModel.getCards(
                                            it
                                        )
                                        dismissProgress()
                                    }
                                }
                            }
                        }
                    } catch (ex: Exception) {
                        // On any failure the selected subscription's stripeId is cleared, so later
                        // passes treat it as having no customer id and skip the fetch.
                        if (SharedUtilityFunctions.gSubscriptions != null)
                            (SharedUtilityFunctions.gSubscriptions)!!.get(mypayments.renewIndex).stripeId =
                                null
                    }
                }

            }

        }catch (ex:Exception){}
    }
    fun fillDefaultPaymentDetails(){
        try{
            if(SharedUtilityFunctions.gStripeCardInfo!=null){
            // The last card (index size-1) fills all four fields and is marked selected. With
            // three cards, index 2 is used. An empty list throws inside the try and leaves the
            // form unchanged.
            edt_bill_fname.setText(SharedUtilityFunctions.gStripeCardInfo!!.get(SharedUtilityFunctions.gStripeCardInfo!!.size-1).name)
            edt_bill_addr.setText(SharedUtilityFunctions.gStripeCardInfo!!.get(SharedUtilityFunctions.gStripeCardInfo!!.size-1).addressLine1)
            edt_bill_country.setText(SharedUtilityFunctions.gStripeCardInfo!!.get(SharedUtilityFunctions.gStripeCardInfo!!.size-1).addressCountry)
            edt_zipcode.setText(SharedUtilityFunctions.gStripeCardInfo!!.get(SharedUtilityFunctions.gStripeCardInfo!!.size-1).addressZip)
                (SharedUtilityFunctions.gStripeCardInfo!!.get(SharedUtilityFunctions.gStripeCardInfo!!.size-1)).selected=true;
            }
        }catch (ex:Exception){
        }
    }
    fun fillRenewalController(){
        try{
            val subscriptions = SharedUtilityFunctions.gSubscriptions
            if (subscriptions != null) {
                // rateId and rate both come from the subscription's rate field, the first
                // converted with toLong; convFactor is converted with toInt.
                mypayments.rateId=subscriptions[mypayments.renewIndex].rate.toLong()
                mypayments.rate=subscriptions[mypayments.renewIndex].rate
                mypayments.convFactor=subscriptions[mypayments.renewIndex].convFactor.toInt()
            }
        }catch (ex:Exception){}
    }
    fun showProgress(msg: String) {
        // Each call replaces the dialog reference, so only the most recently shown dialog can be
        // dismissed later.
        dialog = GeneralUtil.setProgressDialog(this, msg)
        dialog.show()
    }

    private fun dismissProgress() {
        // Dismissal is deferred by 1000 ms; if the activity is destroyed first, onDestroy removes
        // this callback and dismisses the dialog directly.
        handler.postDelayed({
            dialog.dismiss()
        }, 1000)
    }
    fun pnlParent_Touch(){
        try{
            // Tapping the background panel hides the soft keyboard; the listener returns true, so
            // the touch is consumed there.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(pnlParent.windowToken, 2)
        }catch (ex: Exception) {}
    }
    fun btnNext_Click(){
        try{
            // Only name, address and country are required; the zip code may be empty. A failed
            // check shows an alert and stores nothing in mypayments.
            if(edt_bill_fname.text.isNullOrEmpty() || edt_bill_addr.text.isNullOrEmpty() || edt_bill_country.text.isNullOrEmpty() ){
                val title= resources.getString(R.string.lang_sub_txt_renewal)
                val  message= resources.getString(R.string.lang_sub_validbill_msg)
                val ok= resources.getString(R.string.lang_ok)
                GeneralUtil.ShowAlertDialogOnError(this, title, message,ok)

            }else{
                mypayments.bill_fname=edt_bill_fname.text.toString().trim()
                mypayments.bill_addr=edt_bill_addr.text.toString().trim()
                // City and state are reset to empty on every submit because this form has no
                // inputs for them.
                mypayments.bill_city=""
                mypayments.bill_state=""
                mypayments.bill_country=edt_bill_country.text.toString().trim()
                mypayments.bill_pin=edt_zipcode.text.toString().trim()
                // A non-null, non-empty card list leads to ExpiredPage3Card; a null or empty list
                // leads to ExpiredPage3.
                if(SharedUtilityFunctions.gStripeCardInfo!=null){
                    if(SharedUtilityFunctions.gStripeCardInfo!!.size>0){
                        intent = Intent(this, ExpiredPage3Card::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }else{
                        intent = Intent(this, ExpiredPage3::class.java)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }else{
                    intent = Intent(this, ExpiredPage3::class.java)
                    finish()
                    startActivity(intent)
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                }

            }
        }catch (ex:Exception){}
    }
    fun startScreens() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                intent = Intent(this, NoInternetPage::class.java)
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            } else {
                // Login data is read from the default preference file, while language settings
                // come from a separate language file.
                val prefs: SharedPreferences =
                    getSharedPreferences(ConstantValues.PREF_DEFAULT, MODE_PRIVATE)
                val prefs_fo_lang =
                    getSharedPreferences(ConstantValues.PREF_LANG, MODE_PRIVATE)
                val lang = prefs_fo_lang.getString("lang", "")
                SharedUtilityFunctions.lang = lang
                SharedUtilityFunctions.langCountryCode =
                    prefs_fo_lang.getString("countrycode", "GB")
                val strInfo = prefs.getString("userinfo", "")
                val strOrgCode = prefs.getString("accorg", "")
                if (!strInfo.isNullOrEmpty()) {
                    // saved login is stored as "user~password"
                    val arrSplit: List<String> = strInfo.split("~")
                    // Exactly two parts are needed: "a~b" launches Launcher with user "a" and
                    // password "b", while "a~b~c" or "ab" count as malformed.
                    if (arrSplit.size == 2) {
                        intent = Intent(this, Launcher::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("EXTRA_USER_NAME", arrSplit[0])
                        intent.putExtra("EXTRA_PASSWORD", arrSplit[1])
                        intent.putExtra("EXTRA_ORG_CODE", strOrgCode)
                        finish()
                        startActivity(intent)
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    } else {
                        // A malformed saved login is wiped before the user is sent to
                        // LoginUserName, so the same bad value is not split again on the next
                        // launch.
                        val editor = prefs.edit()
                        editor.putString("userinfo", "")
                        editor.apply()
                        editor.commit()
                        intent = Intent(this, LoginUserName::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                } else {
                    // With no saved login and no stored language, the device locale's language
                    // code is matched against ar, fr, es and zh; any other code is stored as en.
                    if (lang.isNullOrEmpty()) {
                        val editor = prefs_fo_lang.edit()
                        val strCurrLang = Locale.getDefault().language
                        when (strCurrLang) {
                            "ar" -> {
                                editor.putString("lang", "ar")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "ar"
                            }
                            "fr" -> {
                                editor.putString("lang", "fr")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "fr"
                            }
                            "es" -> {
                                editor.putString("lang", "es")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "es"
                            }
                            "zh" -> {
                                editor.putString("lang", "zh")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "zh"
                            }
                            else -> {
                                editor.putString("lang", "en")
                                editor.apply()
                                editor.commit()
                                SharedUtilityFunctions.lang = "en"
                            }
                        }
                    }
                    // The redirect to LoginUserName waits 1000 ms; if the screen is destroyed
                    // first, onDestroy removes the pending post.
                    handler.postDelayed({
                        intent =
                            Intent(this@ExpiredPage2, LoginUserName::class.java)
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
        // The dialog is only assigned in showProgress, so the isInitialized check avoids an access
        // error when no progress dialog was ever shown.
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
