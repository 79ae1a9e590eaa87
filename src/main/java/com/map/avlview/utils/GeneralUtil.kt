/*
 * Offers three helpers through the companion Factory. They are a one-button alert that dismisses
 * itself, a connectivity check, and a progress dialog that cannot be cancelled, which the caller
 * must show and dismiss. Factory_2 forwards each call unchanged to Factory.
 */
package com.map.avlview.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Network check and the two dialogs that the screens share. Callers reach the members as
 * GeneralUtil.x, GeneralUtil.Factory.x and GeneralUtil.Factory_2.x.
 */
class GeneralUtil {
    companion object Factory {
        fun ShowAlertDialogOnError(context: Context, title: String?, message: String?, button: String?) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when no network is active, and the ?. with == true turns
            // that into false.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        fun setProgressDialog(context: Context, message: String): AlertDialog {
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER_VERTICAL
            // The padding values are raw pixels, so the on-screen size varies with screen density.
            layout.setPadding(40, 40, 40, 40)
            layout.addView(ProgressBar(context))
            val text = TextView(context)
            text.text = message
            text.setPadding(30, 0, 0, 0)
            layout.addView(text)
            // create returns the dialog without showing it. With setCancelable(false), back
            // presses and outside taps do not close it.
            return AlertDialog.Builder(context).setCancelable(false).setView(layout).create()
        }
    }

    object Factory_2 {
        fun ShowAlertDialogOnError(context: Context, title: String?, message: String?, button: String?) =
            Factory.ShowAlertDialogOnError(context, title, message, button)

        fun isNetworkAvailable(context: Context): Boolean = Factory.isNetworkAvailable(context)

        fun setProgressDialog(context: Context, message: String): AlertDialog = Factory.setProgressDialog(context, message)
    }
}
