/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a local notification that opens
 * HomeActivity. When the service is created, it registers the channel that every posted
 * notification uses. Each message goes from onMessageReceived to handleNotificationData, which
 * takes the title, body, image and link from the data map or falls back to the notification
 * payload. From there it passes through parseNotificationData to createNotification. That method
 * builds a PendingIntent carrying the link as the "deeplink" extra and posts the notification
 * under one fixed id.
 */
package com.ixnonor.vocabulary.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.R
import com.ixnonor.vocabulary.ui.activities.HomeActivity

class FcmService : FirebaseMessagingService() {


    companion object {
        const val CHANNEL_DESC = "Channel for all notifications"
        const val CHANNEL_ID = "new.year.resolution.wallpaper.notification"
        const val CHANNEL_NAME = "Walking Tracker App"
        const val NOTIFICATION_GROUP = "new.year.resolution.wallpaper.group"
        /**
         * Every notify call uses this one id, so a newer message replaces the previous
         * notification if it is still showing.
         */
        const val NOTIFICATION_ID = 69
    }


    // onCreate to create notification channel
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    /**
     * The channel must exist before createNotification posts on CHANNEL_ID. Running this on every
     * onCreate is allowed, because for an existing id Android only updates the name and
     * description.
     */
    private fun createNotificationChannel() {

        val builder =
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
        builder.setDescription(CHANNEL_DESC)
        builder.setName(CHANNEL_NAME)

        builder.build().also {
            NotificationManagerCompat.from(this).createNotificationChannel(it)
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        handleNotificationData(remoteMessage)
    }

    private fun handleNotificationData(remoteMessage: RemoteMessage) {

        // Data takes priority: if the data map has any entry, title and body come only from it and
        // may be null, even when a notification payload is also present.
        if (remoteMessage.data.isNotEmpty()) {
            val title: String? = remoteMessage.data["title"]
            val body: String? = remoteMessage.data["body"]
            val imgurl: String? = remoteMessage.data["image"]
            val deeplink: String? = remoteMessage.data["link"]

            Log.e("notificationdata", "Title -> 1 [" + title + "] Body noti->  [" + body + "]")

            parseNotificationData(title, body, imgurl, deeplink)
        } else {
            // For example, a notification-only message without a title shows the app name as its
            // title and an empty body.
            var title = remoteMessage.notification?.title  ?: getString(R.string.app_name)
            var body = remoteMessage.notification?.body  ?: ""
            val imgurl: String? = remoteMessage.data["image"]
            val deeplink: String? = remoteMessage.data["link"]

            Log.e("notificationdata", "Title noti [" + title + "] Body noti [" + body + "]")

            parseNotificationData(title, body, imgurl, deeplink)
        }

    }

    private fun parseNotificationData(
        title: String?,
        body: String?,
        imgURL: String?,
        deeplink: String?
    ) {
        createNotification(title, body, imgURL, deeplink)
    }

    /**
     * The request code is always 0 and FLAG_UPDATE_CURRENT is set, so each call rewrites the
     * extras of the same shared PendingIntent with the latest link instead of creating a new one.
     */
    fun createPendingIntentWithActivity(context: Context, data: String): PendingIntent {
        val intent = Intent(context, HomeActivity::class.java).apply {
            putExtra("deeplink", data)
            // Together these flags start HomeActivity as the root of a fresh task, clearing any
            // activities already in that task.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotification(
        title: String?,
        body: String?,
        imgURL: String?,
        deeplink: String?
    ) {
        // A missing link still produces an intent, with an empty string as the extra, so tapping
        // the notification always opens HomeActivity.
        var pendingIntent = if (deeplink != null) {
            Log.e("skjhad", deeplink)
            createPendingIntentWithActivity(applicationContext, deeplink)

        } else {
            Log.e("skjhad", "deep link null")
            createPendingIntentWithActivity(applicationContext, "")
        }

        var builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_btn_paint_theme)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_btn_paint_theme))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(pendingIntent)


        var notification = builder.build()
        with(NotificationManagerCompat.from(this)) {
            // notificationId is a unique int for each notification that you must define
            if (ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // without the notification permission nothing is posted
                return@with
            }
            // Reached only when the permission is granted.
            notify(NOTIFICATION_ID, notification)
        }
    }


}
