/*
 * Receives Firebase Cloud Messaging pushes, turns each data payload carrying "message" and "vid"
 * into a system notification that opens the app when tapped, and records the latest push token.
 * onMessageReceived reads the two payload keys and hands them to sendNotification.
 * sendNotification stores the push in SharedUtilityFunctions.pushMessage and picks where a tap
 * goes: the Alerts screen when SharedUtilityFunctions.dashBoardView is set, otherwise the Launcher
 * screen with the saved login details from preferences. onNewToken writes each new token both to
 * the FCM preferences file and to SharedUtilityFunctions.gPushKey. Every entry point swallows
 * exceptions, so a malformed push or a failed notification shows nothing and does not stop the
 * service.
 */
package com.map.avlview.screens

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.map.avlview.R
import com.map.avlview.data.ConstantValues
import com.map.avlview.data.SharedUtilityFunctions
import com.map.avlview.model.PushMessage

class AvlviewFirebaseMessagingService : FirebaseMessagingService(){

    val TAG = "FCMService"
    var notify_no = 0

    /***
     * received - notification
     * Fill the intent with id
     * and notification will be shown to open it in specific id
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            Log.d(TAG, "From: ${remoteMessage.from}")

            // Check if message contains a data payload.
            if (remoteMessage.data.isNotEmpty()) {
                Log.d(TAG, "Message data payload: " + remoteMessage.data)
                scheduleJob()
            }

            if (remoteMessage.data != null) {
                // getValue throws NoSuchElementException when a key is absent, and the catch below
                // then drops the whole push, so both "message" and "vid" must be present for any
                // notification to appear.
                val message = remoteMessage.data.getValue("message")
                val vid = remoteMessage.data.getValue("vid")
                sendNotification(message, vid)
            }
        }catch (ex:java.lang.Exception){ }
    }


    /**
     * Dispatch notification & tap action
     * @param messageBody FCM message body in the payload.
     * @param vid vehicle id from the payload.
     */
    private fun sendNotification(messageBody: String, vid:String) {
        try{
            var extra_user_name = ""
            var extra_password = ""
            var intent = Intent()
            lateinit var pendingIntent: PendingIntent

            // An empty vid means no notification is shown at all; only payloads that name a
            // vehicle reach the builders below.
            if(vid.isNotEmpty()) {
                // Kept in shared state so that screens already running, or opened by the tap, can
                // read the latest push without relying on the intent extras.
                SharedUtilityFunctions.pushMessage = PushMessage(vid, messageBody)
                // A non-null dashBoardView sends the tap straight to Alerts; otherwise the tap
                // starts Launcher and passes it the stored user name, password and organisation
                // code as extras.
                if (SharedUtilityFunctions.dashBoardView != null) { //Intent to Alerts page
                    intent = Intent(this, Alerts::class.java)
                    intent.putExtra("vid", vid)
                    intent.putExtra("message", messageBody)
                    intent.putExtra("EXTRA_ORIGIN", "PUSH")
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // vid.hashCode() as the request code gives each vehicle its own PendingIntent,
                    // so pushes for different vehicles do not share one tap target. FLAG_ONE_SHOT
                    // lets the intent fire only once, and FLAG_IMMUTABLE fixes its extras when it
                    // is created.
                    pendingIntent = PendingIntent.getActivity(this, vid.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                    if(notify_no < 9) notify_no++ else notify_no = 0

                }
                else {
                    //Read stored credentials to pass them on to the Launcher page
                    val pref =
                        this.getSharedPreferences(ConstantValues.PREF_DEFAULT, ConstantValues.PRIVATE_MODE)
                    val user_info = pref.getString("userinfo", "")
                    val acc_org = pref.getString("accorg","")

                    if (!user_info.isNullOrEmpty()) {
                        // Stored userinfo is split on '~' into name and password. For example,
                        // "jo~pw~x" gives "jo" and "pw", while a value with no '~' leaves both
                        // extras empty.
                        val user_strng = user_info.trim()
                        val str_array = user_strng.split('~').toTypedArray()
                        if (str_array.size >= 2) {
                            extra_user_name = str_array[0]
                            extra_password = str_array[1]
                        }
                    }

                    //Intent to Launcher page
                    intent = Intent(this, Launcher::class.java)
                    intent.putExtra("vid", vid)
                    intent.putExtra("message", messageBody)
                    intent.putExtra("EXTRA_USER_NAME", extra_user_name)
                    intent.putExtra("EXTRA_PASSWORD", extra_password)
                    intent.putExtra("EXTRA_ORIGIN", "PUSH")
                    intent.putExtra("EXTRA_ORG_CODE", acc_org)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                    // the same vid request code, so a newer message for that vehicle replaces the
                    // tap data of an older one.
                    pendingIntent =
                        PendingIntent.getActivity(this, vid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    if(notify_no < 9) notify_no++ else notify_no = 0
                }

                // From Android O on, a notification must belong to a channel. Creating one again
                // with the same ID on each push keeps the existing channel and does not duplicate
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Create the NotificationChannel

                    val CHANNEL_ID = "AVLVIEW01"
                    val name: CharSequence = "avlview01"
                    val importance: Int = NotificationManager.IMPORTANCE_HIGH
                    val mChannel: NotificationChannel = NotificationChannel(CHANNEL_ID, name, importance)
                    // VISIBILITY_PUBLIC lets the full message text show on the lock screen.
                    mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager?.createNotificationChannel(mChannel)

                    val style = Notification.BigTextStyle()
                    style.bigText(messageBody)
                    style.setBigContentTitle(this.resources.getString(R.string.lang_pushnotification_title))

                    // Auto-cancel removes the notification once it is tapped. The vibration
                    // pattern waits 1000 ms and then vibrates for 1000 ms.
                    val notificationBuilder =
                        NotificationCompat.Builder(this, mChannel.id)
                            .setSmallIcon(R.drawable.push_notification)
                            .setColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorPush
                                )
                            )
                            .setContentTitle(this.resources.getString(R.string.lang_pushnotification_title))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(longArrayOf(1000L, 1000L))
                            .setContentIntent(pendingIntent)


                    val stackBuilder = TaskStackBuilder.create(this).addNextIntent(intent)
                    // The ID is drawn from 1..100, so successive pushes usually appear as separate
                    // notifications. Two pushes that draw the same number replace each other.
                    val random = (1..100).random() // random notify_no to avoid notify overwrites

                      if (notificationManager != null) {
                        notificationManager.notify(random /* ID of notification */, notificationBuilder.build())
                    }
                } else {
                    val style = Notification.BigTextStyle()
                    style.bigText(messageBody)
                    style.setBigContentTitle(this.resources.getString(R.string.lang_pushnotification_title))

                    // Before Android O there are no channels, so the builder is created without
                    // one. The priority, sound and vibration set here decide how the notification
                    // alerts the user.
                    val notificationBuilder =
                        NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.push_notification)
                            .setColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorPush
                                )
                            )
                            .setContentTitle(this.resources.getString(R.string.lang_pushnotification_title))
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setVibrate(longArrayOf(1000L, 1000L))
                            .setContentIntent(pendingIntent)

                    val notificationManager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val random = (1..100).random() // random notify_no to avoid notify overwrites
                    notificationManager.notify(random /* ID of notification */, notificationBuilder.build())
                }
            }
        }catch (ex:Exception){ }
    }


    /**
     * Called when a new token for the default Firebase project is generated.
     * @param token The token used for sending messages to this application instance.
     */
    override fun onNewToken(token: String) {
        try {
            // The token is saved under "fcmkey" with apply(), which writes in the background, and
            // is also copied to gPushKey so it can be read from memory straight away.
            val shp = getSharedPreferences(ConstantValues.PREF_FCM, ConstantValues.PRIVATE_MODE)
            val editor = shp.edit()
            editor.putString("fcmkey", token)
            editor.apply()
            SharedUtilityFunctions.gPushKey = token
        }catch (ex:java.lang.Exception){ }
    }

    /**
     * Logs completion of a short-lived task.
     */
    private fun handleNow() {
        Log.d(TAG, "Short lived task done")
    }

    private fun scheduleJob() {
    }
}
