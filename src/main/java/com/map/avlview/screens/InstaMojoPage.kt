/*
 * Shows the plan and payable total from shared payment state. A tap disables the button and asks
 * RenewalService to pay, and the mapPayResult observer picks the next screen. Success needs three
 * things together: status "S" or "E4", chargeStatus "succeeded" and renewStatus "S". The invoice
 * path goes into RenewalController before the receipt screen opens.
 */
package com.map.avlview.screens

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.map.avlview.R
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.data.mypayments
import com.map.avlview.services.RenewalController
import com.map.avlview.utils.GeneralUtil
import com.map.avlview.viewModel.RenewalService

/**
 * Pays the renewal of an Indian subscription ("IN", sent here by DisCoupon) through Instamojo:
 * the backend takes the payment and answers as it does for a card. A success opens the receipt;
 * a refusal says so and goes back through Launcher, which checks the subscriptions again.
 */
class InstaMojoPage : AppCompatActivity() {
    lateinit var txtSelPlan: TextView
    lateinit var txtSelRate: TextView
    lateinit var btnPay: Button
    private val viewModel: RenewalService by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            SharedUtilityFunctions.setLayOutDirection(this)
            setContentView(R.layout.activity_insta_mojo_page)
            txtSelPlan = findViewById(R.id.txtSelPlan)
            txtSelRate = findViewById(R.id.txtSelRate)
            btnPay = findViewById(R.id.btnPay)
            // A null subscription list gives an empty plan name. Any exception during setup ends
            // in the empty catch below.
            txtSelPlan.text = SharedUtilityFunctions.gSubscriptions?.get(mypayments.renewIndex)?.plan ?: ""
            txtSelRate.text = mypayments.payableTotal
            btnPay.setOnClickListener { btnPay_Click() }
            // Registered during creation, before the button can start any payment.
            initObserve()
        } catch (ex: Exception) {
        }
    }

    fun initObserve() {
        viewModel.mapPayResult.observe(this) {
            // A missing key compares unequal, so a partial reply fails, and so does a null reply
            // from a failed call or parse. For example, status "E4" with chargeStatus "succeeded"
            // and renewStatus "S" passes.
            if (it != null && (it["status"] == "S" || it["status"] == "E4") && it["chargeStatus"] == "succeeded" && it["renewStatus"] == "S") {
                // The invoiceStatus value is kept as the invoice path. toString turns a non-string
                // value into text, and a missing key leaves null.
                RenewalController.invoicePath = it["invoiceStatus"]?.toString()
                open(ExpiredPage4::class.java)
            } else {
                // The dialog cannot be dismissed, so OK is the only way on, and it restarts the
                // flow at Launcher.
                AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.lang_payfailed))
                    .setMessage(resources.getString(R.string.lang_msg_paymentfailed))
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.lang_ok)) { _, _ -> open(Launcher::class.java) }
                    .show()
            }
        }
    }

    fun btnPay_Click() {
        try {
            if (!GeneralUtil.isNetworkAvailable(this)) {
                open(NoInternetPage::class.java)
            } else {
                // The button stays disabled with the wait text. Both result branches leave this
                // screen, so it is never re-enabled here.
                btnPay.text = resources.getString(R.string.lang_pls_wait)
                btnPay.isEnabled = false
                viewModel.doPaymentProcessInstamojo()
            }
        } catch (ex: Exception) {
        }
    }

    private fun open(screen: Class<*>) {
        intent = Intent(this, screen)
        // finish before startActivity takes this screen off the back stack, so Back cannot return
        // to a finished payment.
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }
}
