/*
 * Walks lapsed accounts through renewing a subscription. Log-in lands on ExpiredPage, Renew opens
 * the DisCoupon order summary, and Place Order leads to the ExpiredPage2 billing form and then to
 * saved or new cards, or to InstaMojoPage for the INR account. Two switches decide the outcome:
 * Stripe.answersPaid for the card call and server.paymentsPaid for the backend. While either
 * refuses, the failure dialog leads through Launcher back to ExpiredPage. With both set, the flow
 * ends on the ExpiredPage4 receipt and the next log-in reaches Dashboard.
 */
package com.map.avlview

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import com.map.avlview.model.VehicleLite
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.DisCoupon
import com.map.avlview.screens.ExpiredPage
import com.map.avlview.screens.ExpiredPage2
import com.map.avlview.screens.ExpiredPage3
import com.map.avlview.screens.ExpiredPage3Card
import com.map.avlview.screens.ExpiredPage4
import com.map.avlview.screens.InstaMojoPage
import com.map.avlview.screens.Launcher
import com.map.avlview.screens.VehicleListSubscription
import com.stripe.android.Stripe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Jobs 2 and 3: renewing from ExpiredPage, refused while billing answers unpaid. */
class RenewalTest : SubscriptionSteps() {

    /** From log-in to the order summary of the account's subscription. */
    private fun order(user: String, password: String): Activity {
        // The account must be held at ExpiredPage on log-in; the assertion fails if the check lets
        // it through.
        val page = logIn(user, password)
        assertScreen(ExpiredPage::class.java, page)
        click(page, R.id.btnRenew)
        return follow(page).also { assertScreen(DisCoupon::class.java, it) }
    }

    /**
     * Opens coupon entry, types the code and applies it; callers check the outcome themselves.
     */
    private fun applyCoupon(order: Activity, code: String) {
        click(order, R.id.txt_dis_apply)
        type(order, R.id.edtCouponCode, code)
        click(order, R.id.btnApply)
    }

    /** From the order summary through the billing address (filled from the saved card). */
    private fun billing(order: Activity): Activity {
        click(order, R.id.btnPlaceOrder)
        val billing = follow(order)
        assertScreen(ExpiredPage2::class.java, billing)
        // The billing fields fill in asynchronously from the saved card, so the first-name field
        // is awaited before returning.
        waitFor { text(billing, R.id.edt_bill_fname) == "Lee Lapsed" }
        return billing
    }

    /**
     * Dismissing the failure dialog must lead to Launcher, and Launcher must send the still-unpaid
     * account back to ExpiredPage rather than onward.
     */
    private fun assertBehindTheCheck(failed: Activity) {
        clickDialog()
        val launcher = follow(failed)
        assertScreen(Launcher::class.java, launcher)
        assertScreen(ExpiredPage::class.java, follow(launcher))
    }

    @Test
    fun renewingWithACouponAndASavedCardIsRefusedAndTheAccountStaysBehindTheCheck() {
        val page = logIn("lapsed", "secret2")
        click(page, R.id.ll_vehiclelist)
        val vehicles = follow(page)
        assertScreen(VehicleListSubscription::class.java, vehicles)
        val list = vehicles.findViewById<ListView>(R.id.lstVehicle)
        waitFor { list.adapter != null }
        assertEquals(listOf("Truck One", "Van Two"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as VehicleLite).vehicleName })
        assertTrue(row(list, 0).contains("AB12 CDE"))
        // The idling van's row, recycled for the moving truck, takes the truck's icon.
        val recycled = list.adapter.getView(0, list.adapter.getView(1, null, list), list).findViewById<ImageView>(R.id.img_vehlist_status)
        // The shadow records the resource the drawable came from, so a stale idling icon left in
        // the recycled view fails here.
        assertEquals(R.drawable.ic_circle_green, shadowOf(recycled.drawable).createdFromResId)
        click(vehicles, R.id.btn_close)
        val back = follow(vehicles)
        click(back, R.id.btnRenew)
        val order = follow(back)

        // Before any coupon, 14.40 payable on a 12.00 item total is 1.2 times the total.
        assertEquals(listOf("12.00 GBP", "14.40 GBP"), listOf(text(order, R.id.txtItemTotal), text(order, R.id.txtTotalPayable)))
        applyCoupon(order, "NOPE")
        // An unknown code must bring up the invalid-coupon dialog.
        waitForDialog(order.getString(R.string.lan_invalid_coupon))
        applyCoupon(order, "fleet10")
        // The expected figures agree: 1.20 is 10% of 12.00, and (12.00 − 1.20) × 1.2 = 12.96, the
        // same 1.2 ratio as before the coupon.
        waitFor { text(order, R.id.txtTotalPayable) == "12.96 GBP" }
        assertEquals("1.20 GBP", text(order, R.id.txtCouponDiscount))

        val billing = billing(order)
        // A blank address must be refused with the validation dialog, and no next screen may
        // start.
        type(billing, R.id.edt_bill_addr, "")
        click(billing, R.id.btnNext)
        waitForDialog(billing.getString(R.string.lang_sub_validbill_msg))
        assertEquals(null, shadowOf(billing).nextStartedActivity)
        type(billing, R.id.edt_bill_addr, "2 Quay Street")
        click(billing, R.id.btnNext)

        // With the address filled in, Next reaches the saved-card list.
        val cards = follow(billing)
        assertScreen(ExpiredPage3Card::class.java, cards)
        assertTrue(row(cards.findViewById(R.id.lvCardDetails), 0).contains("**** **** **** 4242"))
        click(cards, R.id.btnNext)
        // Paying asks for confirmation first; the refusal dialog only comes after that is
        // accepted.
        waitForDialog(cards.getString(R.string.lang_sub_pay_confirmmsg))
        clickDialog()
        waitForDialog(cards.getString(R.string.lang_msg_paymentfailed))
        assertBehindTheCheck(cards)
    }

    /** A new card: the Stripe stand-in refuses it; switched to paid alone, the backend declines. */
    @Test
    fun aNewCardIsRefusedByStripeAndThenByTheBackendWhileUnpaid() {
        // Chains order, billing and Next to reach the card list without repeating the first test's
        // checks.
        val cards = follow(billing(order("lapsed", "secret2")).also { click(it, R.id.btnNext) })
        click(cards, R.id.llNewCard)
        val card = follow(cards)
        assertScreen(ExpiredPage3::class.java, card)
        assertEquals("Pay 14.40 GBP", text(card, R.id.btnNext))
        enterCard(card)
        // With Stripe.answersPaid still false, the card call fails and the card-failed dialog
        // shows.
        waitForDialog(card.getString(R.string.lang_msg_cardfailed))

        // Only the card call is switched to paid; server.paymentsPaid stays false, so the backend
        // refuses and the account stays behind the check.
        Stripe.answersPaid = true
        click(card, R.id.btnNext)
        waitForDialog(card.getString(R.string.lang_msg_paymentfailed))
        assertBehindTheCheck(card)
    }

    /**
     * Fills every card field and submits; month and year go in as two digits each.
     */
    private fun enterCard(card: Activity) {
        type(card, R.id.edt_bill_cardname, "Lee Lapsed")
        type(card, R.id.edt_bill_cardno, "4242424242424242")
        type(card, R.id.edt_bill_month, "12")
        type(card, R.id.edt_bill_year, "30")
        type(card, R.id.edt_bill_ccv, "123")
        click(card, R.id.btnNext)
    }

    @Test
    fun withBillingSwitchedToPaidANewCardEndsOnTheReceiptAndTheNextLogInPasses() {
        // Both switches are set before the flow starts, so neither the card call nor the backend
        // refuses.
        Stripe.answersPaid = true
        server.paymentsPaid = true
        val cards = follow(billing(order("lapsed", "secret2")).also { click(it, R.id.btnNext) })
        click(cards, R.id.llNewCard)
        val card = follow(cards)
        enterCard(card)
        val receipt = follow(card)
        assertScreen(ExpiredPage4::class.java, receipt)
        // The currency label carries its own leading space.
        assertEquals(listOf("14.40", " GBP", "Sub: #SUB-201"), listOf(R.id.txtRate, R.id.txt_curCode, R.id.txt_Sub_No).map { text(receipt, it) })

        click(receipt, R.id.llDownload)
        val invoice = shadowOf(receipt).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, invoice.action)
        // The invoice is read from its data URL, and its text must show the amount paid.
        assertTrue(URL(invoice.dataString).readText().contains("Paid 14.40 GBP"))

        click(receipt, R.id.btnNext)
        // After payment, the pass through Launcher reaches Dashboard instead of ExpiredPage.
        val launcher = follow(receipt)
        assertScreen(Launcher::class.java, launcher)
        assertScreen(Dashboard::class.java, follow(launcher))
    }

    @Test
    fun anIndianSubscriptionIsPaidThroughInstaMojoPageAndRefusedWhileUnpaid() {
        val order = order("indiaowner", "secret4")
        // This account pays in INR, so Place Order goes to InstaMojoPage instead of the billing
        // form; with payments unpaid it is refused the same way.
        assertEquals("531.00 INR", text(order, R.id.txtTotalPayable))
        click(order, R.id.btnPlaceOrder)
        val pay = follow(order)
        assertScreen(InstaMojoPage::class.java, pay)
        click(pay, R.id.btnPay)
        waitForDialog(pay.getString(R.string.lang_msg_paymentfailed))
        assertBehindTheCheck(pay)
    }
}
