/*
 * Covers the forgotten-password flow from LoginPassword or ForgotPassword, through the mailed code
 * on OTPVerification and ChangePassword, back to LoginUserName, along with the refusals on the
 * way. Before each test an SMTP server is started and its port is written into the store's "mail"
 * settings, so the reset mail lands in mails. mailedCode takes the four digits that follow the
 * mail's localised wording out of the one mail; it throws if there is not exactly one mail or no
 * code. Tests then type the code box by box and read the replies from dialogs.
 */
package com.map.avlview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.map.avlview.screens.ChangePassword
import com.map.avlview.screens.Dashboard
import com.map.avlview.screens.ForgotPassword
import com.map.avlview.screens.LoginUserName
import com.map.avlview.screens.OTPVerification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory
import org.subethamail.smtp.auth.LoginFailedException
import org.subethamail.smtp.server.SMTPServer
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The reset code goes out by SMTP: a mail server on loopback takes it, with the log-in that the
 * stub's mail settings give, and the stub's settings point at its port.
 */
class PasswordResetTest : StubTest() {
    /**
     * A thread-safe list, because the SMTP server's session threads add mails while the test
     * thread reads them in waitFor. Each entry is the recipient, a newline and the raw message,
     * which is why the recipient is checked with startsWith.
     */
    private val mails = CopyOnWriteArrayList<String>()
    private lateinit var smtp: SMTPServer

    @Before
    fun startMailServer() {
        val settings = server.store["mail"].asJsonObject
        // Port 0 lets the system pick a free port, read back through portAllocated once started.
        // requireAuth, together with the handler that throws LoginFailedException for any other
        // user or password, means a mail only arrives if the app logged in with the stored
        // settings.
        smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
            .authenticationHandlerFactory(EasyAuthenticationHandlerFactory { user, password, _ ->
                if (user != settings["serverUserName"].asString || password != settings["serverPassword"].asString) throw LoginFailedException()
            })
            .requireAuth()
            .messageHandler { _, _, to, data -> mails.add(to + "\n" + String(data)) }
            .build()
        smtp.start()
        // Written after start because portAllocated is known only then. The JsonObject is the
        // store's own, so the app reads the new port from it.
        settings.addProperty("serverPort", smtp.portAllocated.toString())
    }

    /**
     * JUnit makes a new instance for every test, so mails starts empty each time and every test
     * gets its own server, stopped here.
     */
    @After
    fun stopMailServer() = smtp.stop()

    private fun click(screen: Activity, id: Int) = screen.findViewById<android.view.View>(id).performClick()

    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /** ForgotPassword for the name given, continued to OTPVerification once the code's mail is in. */
    private fun codeScreen(forgot: Activity): Activity {
        click(forgot, R.id.btnContinue)
        val otp = follow(forgot)
        assertScreen(OTPVerification::class.java, otp)
        waitFor { mails.isNotEmpty() }
        return otp
    }

    /** The code in the reset mail, after the mail's own wording. */
    private fun mailedCode() = Regex(context.getString(R.string.lang_otp_msg_mail) + " (\\d{4})").find(mails.single())!!.groupValues[1]

    /**
     * Types one character into each of the four boxes, txtotp0 to txtotp3, then verifies. A code
     * shorter than four characters makes code[i] throw.
     */
    private fun enterCode(otp: Activity, code: String) {
        listOf(R.id.txtotp0, R.id.txtotp1, R.id.txtotp2, R.id.txtotp3).forEachIndexed { i, id -> type(otp, id, code[i].toString()) }
        click(otp, R.id.btnVerify)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCodeAndTheNewOneLogsIn() {
        val password = follow(enterUserName("fleetowner"))
        click(password, R.id.txtForgotPassword)
        val forgot = follow(password)
        assertScreen(ForgotPassword::class.java, forgot)
        // The name typed on LoginUserName is carried into ForgotPassword's field.
        assertEquals("fleetowner", text(forgot, R.id.edtUsername))
        val otp = codeScreen(forgot)
        val mail = mails.single()
        assertTrue(mail.startsWith("owner@fleet.example\n"))
        enterCode(otp, mailedCode())

        val change = follow(otp)
        assertScreen(ChangePassword::class.java, change)
        type(change, R.id.edtNewPwd, "newpass9")
        type(change, R.id.edtConfirmPwd, "newpass9")
        click(change, R.id.btnUpdatePwd)
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(change.getString(R.string.lang_pwd_updated)) }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertScreen(LoginUserName::class.java, follow(change))

        assertScreen(Dashboard::class.java, logIn("fleetowner", "newpass9"))
    }

    @Test
    fun turningTheScreenOnceThePasswordIsResetKeepsTheMessageAndItsWayToLogIn() {
        // ForgotPassword is launched directly with the name as an extra, skipping the log-in
        // screens.
        val otp = codeScreen(launch(ForgotPassword::class.java, Intent().putExtra("EXTRA_USER_NAME", "fleetowner")))
        enterCode(otp, mailedCode())
        val change = follow(otp)
        type(change, R.id.edtNewPwd, "newpass9")
        type(change, R.id.edtConfirmPwd, "newpass9")
        click(change, R.id.btnUpdatePwd)
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(change.getString(R.string.lang_pwd_updated)) }
        // The screen is recreated while the success dialog shows. Two seconds of idling let the
        // new instance bring the dialog up again before latestDialog is read.
        change.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertScreen(LoginUserName::class.java, follow(change))
    }

    @Test
    fun schoolBusAndParentAccountsGetTheCodesMessages() {
        val forgot = launch(ForgotPassword::class.java, Intent().putExtra("EXTRA_USER_NAME", "schoolbus"))
        click(forgot, R.id.btnContinue)
        waitFor { text(forgot, R.id.txt_validateuser) != "" }
        assertEquals(forgot.getString(R.string.lang_msg_schoolbus), text(forgot, R.id.txt_validateuser))

        type(forgot, R.id.edtUsername, "parent")
        click(forgot, R.id.btnContinue)
        // Waits for the text to move off the school-bus message, because the parent reply is a
        // different one that ends in the app's URL string.
        waitFor { text(forgot, R.id.txt_validateuser) != forgot.getString(R.string.lang_msg_schoolbus) }
        assertTrue(text(forgot, R.id.txt_validateuser).endsWith(forgot.getString(R.string.lang_app_url)))
        // Neither refusal sent a mail.
        assertTrue(mails.isEmpty())
    }

    @Test
    fun aWrongCodeAndMismatchedNewPasswordsAreRefused() {
        val otp = codeScreen(launch(ForgotPassword::class.java, Intent().putExtra("EXTRA_USER_NAME", "fleetowner")))
        enterCode(otp, "0000")
        waitFor { latestDialog()?.isShowing == true && dialogText().contains(otp.getString(R.string.lang_Invalid_otp)) }
        // A refused code empties the boxes, checked here on the first one.
        assertEquals("", text(otp, R.id.txtotp0))

        // ChangePassword is launched on its own. The mismatch is asserted with no wait, so the
        // check happens on the tap itself.
        val change = launch(ChangePassword::class.java)
        type(change, R.id.edtNewPwd, "newpass9")
        type(change, R.id.edtConfirmPwd, "newpass8")
        click(change, R.id.btnUpdatePwd)
        assertTrue(dialogText().contains(change.getString(R.string.lang_pwd_do_not_match)))
    }
}
