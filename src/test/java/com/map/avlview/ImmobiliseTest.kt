/*
 * Tests the immobilise and mobilise row on MapInfoLive against the stub server. The flow is a
 * password recheck on ImmobilizeConfirm, the terms screen, the server's status check, the command
 * stored on the vehicle, and the rules that hide the row. Each test opens a vehicle's live screen,
 * submits a password through confirm and accepts with yes. returnResult then hands the finished
 * confirmation's result back, and waitFor polls the server's stored command status.
 */
package com.map.avlview

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.screens.ImmobalisationTerms
import com.map.avlview.screens.ImmobilizeConfirm
import com.map.avlview.screens.MapInfoLive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImmobiliseTest : VehicleStubTest() {
    /** Taps the immobilise row and enters the password on ImmobilizeConfirm. */
    fun confirm(live: MapInfoLive, password: String): ImmobilizeConfirm {
        live.txt_immobilise.performClick()
        val confirm = follow(live) as ImmobilizeConfirm
        confirm.edtPassword.setText(password)
        confirm.btnOk.performClick()
        return confirm
    }

    /**
     * Accepts the latest dialog through its positive button, which requires the latest dialog to
     * be a framework AlertDialog.
     */
    fun yes() = (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Hands the finished confirmation's result back to MapInfoLive, as the system does. */
    fun returnResult(live: MapInfoLive, confirm: ImmobilizeConfirm) {
        // The result is ready once the confirmation screen is finishing.
        waitFor { confirm.isFinishing }
        // Robolectric finds the request code by matching this intent against the starts made for a
        // result, so it names ImmobilizeConfirm as the start did.
        shadowOf(live).receiveResult(Intent(live, ImmobilizeConfirm::class.java), shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
    }

    /**
     * Returns null when the vehicle has no immobilisation object or no status in it.
     */
    fun command(name: String) = vehicle(name)["immobilisation"]?.asJsonObject?.get("status")?.asString

    @Test
    fun immobiliseRechecksThePasswordShowsTheTermsChecksTheVehicleAndSendsTheCommand() {
        val live = live("Car Three")
        // Car Three starts out mobilized, so the row offers Immobilize.
        assertEquals(listOf("Mobilized", "Immobilize"), listOf(live.txt_imm_curstatus.text.toString(), live.txt_immobilise.text.toString()))
        val confirm = confirm(live, "secret2")
        // The wrong password, secret2, only shows a message and leaves the screen open for a
        // retry.
        assertTrue(dialogText().contains(confirm.getString(R.string.lang_wrongpassword)))
        confirm.txtReadMore.performClick()
        val terms = follow(confirm) as ImmobalisationTerms
        // The terms screen names the vehicle concerned.
        assertTrue(terms.txtTerms.text.contains("Car Three"))
        confirm.edtPassword.setText("secret1")
        confirm.btnOk.performClick()
        yes()
        returnResult(live, confirm)
        // The command is stored as "I_P" on the server.
        waitFor { command("Car Three") == "I_P" }
        // Pending from the next load on; another tap only says so.
        val pending = live.getString(R.string.lang_immobilize_pending) + " " + SharedUtilityFunctions.immobilizer_time
        waitFor { live.txt_time.text.toString() == pending }
        live.txt_immobilise.performClick()
        assertTrue(dialogText().contains(live.getString(R.string.lang_immob_pending)))
    }

    @Test
    fun mobiliseSendsTheCommandWithoutTheStatusCheck() {
        val live = live("Bus Four")
        // Bus Four starts out immobilized, so the row offers Mobilize.
        assertEquals(listOf("Immobilized", "Mobilize"), listOf(live.txt_imm_curstatus.text.toString(), live.txt_immobilise.text.toString()))
        val confirm = confirm(live, "secret1")
        yes()
        returnResult(live, confirm)
        // The command is stored as "M_P".
        waitFor { command("Bus Four") == "M_P" }
        waitFor { live.txt_time.text.startsWith(live.getString(R.string.lang_mobilize_pending)) }
    }

    @Test
    fun aMovingVehicleIsRefusedByTheServersStatusCheck() {
        val live = live("Truck One")
        val confirm = confirm(live, "secret1")
        yes()
        // The server refuses the moving Truck One; the confirmation stays open and no command is
        // stored.
        waitFor { dialogText().contains(confirm.getString(R.string.lang_imm_err)) }
        assertFalse(confirm.isFinishing)
        assertNull(command("Truck One"))
    }

    @Test
    fun theImmobiliseRowNeedsASupportingDeviceAProPlanAndThePrivilege() {
        // Van Two's row is hidden to start with.
        assertEquals(View.GONE, live("Van Two").ll_immobilize.visibility)
        // Each further log-in is a fresh start of the app, with the account changed on the server.
        val owner = server.findUser("fleetowner")!!
        // With plan code 2, the row is hidden even for Car Three.
        owner["user"].asJsonObject.addProperty("vtplanCd", 2)
        // clear empties the shared static state, so the next live call logs in again and reads the
        // changed account.
        SharedUtilityFunctions.clear()
        assertEquals(View.GONE, live("Car Three").ll_immobilize.visibility)
        owner["user"].asJsonObject.addProperty("vtplanCd", 3)
        // Plan code 3 is restored and the privilege entry with keyId 361 is removed; the row must
        // be hidden again.
        owner["assignedPrivileges"].asJsonArray.removeAll { it.asJsonObject["keyId"].asInt == 361 }
        SharedUtilityFunctions.clear()
        assertEquals(View.GONE, live("Car Three").ll_immobilize.visibility)
    }
}
