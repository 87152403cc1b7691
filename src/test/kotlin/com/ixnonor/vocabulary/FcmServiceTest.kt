/*
 * Runs the messaging service under Robolectric and checks what it posts to the shared
 * NotificationManager: the channel registered on creation, the notification's title, text, icons,
 * flags and group, and the intent a tap delivers to HomeActivity. Each case builds a fresh
 * service, feeds it one message through receive, and reads back the notification under
 * FcmService.NOTIFICATION_ID, so repeated receives within a test replace one another.
 */
package com.ixnonor.vocabulary

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ixnonor.vocabulary.service.FcmService
import com.ixnonor.vocabulary.ui.activities.HomeActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One manager serves the whole test, so notifications from several receive calls land in the
     * same place.
     */
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    /**
     * create() runs the service's onCreate, which is where the channel checked below gets
     * registered.
     */
    private fun service(): FcmService = Robolectric.buildService(FcmService::class.java).create().get()

    /**
     * Grants POST_NOTIFICATIONS unless granted is false, delivers the message, and returns the
     * notification under the fixed id, or null if none was posted.
     */
    private fun receive(message: RemoteMessage, granted: Boolean = true): Notification? {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service().onMessageReceived(message)
        return shadowOf(manager).getNotification(FcmService.NOTIFICATION_ID)
    }

    private fun data(vararg pairs: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("sender").setData(mapOf(*pairs)).build()

    /**
     * Built from a raw Bundle, so the title and body reach the service as the message's
     * notification fields rather than as its data map.
     */
    private fun payload(vararg pairs: Pair<String, String>): RemoteMessage =
        RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); pairs.forEach { putString(it.first, it.second) } })

    /**
     * The Intent saved inside the notification's PendingIntent, that is, what a tap would launch.
     */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun onCreateRegistersTheChannel() {
        service()
        val channel = manager.getNotificationChannel(FcmService.CHANNEL_ID)
        assertEquals("Walking Tracker App", channel.name)
        assertEquals("Channel for all notifications", channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
    }

    @Test
    fun dataMessageIsPostedAndLeadsToHomeActivityWithItsLink() {
        val n = receive(data("title" to "Word", "body" to "Learn it", "link" to "https://example.org/w"))!!
        assertEquals(FcmService.CHANNEL_ID, n.channelId)
        assertEquals("Word", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Learn it", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_btn_paint_theme, n.smallIcon.resId)
        assertNotNull(n.getLargeIcon())
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(FcmService.NOTIFICATION_GROUP, n.group)
        assertTrue(shadowOf(n.contentIntent).isImmutable)
        val intent = tap(n)
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals("https://example.org/w", intent.getStringExtra("deeplink"))
        // With both flags set, the tap starts HomeActivity in a new task after clearing any
        // existing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
    }

    @Test
    fun missingDataKeysGiveNullTextAndEmptyLinkThatReplacesTheOlderOne() {
        // Both posts use the same id, so the second replaces the first, and the test expects the
        // older PendingIntent to read the new empty link as well.
        val older = receive(data("title" to "Old", "link" to "https://example.org/old"))!!
        val n = receive(data("title" to "New"))!!
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("", tap(n).getStringExtra("deeplink"))
        assertEquals("", tap(older).getStringExtra("deeplink"))
    }

    @Test
    fun notificationMessageFallsBackToAppNameAndEmptyBody() {
        // A missing body becomes "" and a missing title becomes the app name "Vocabulary", whereas
        // a data message with no body keeps its text null.
        var n = receive(payload("gcm.n.title" to "Hello"))!!
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT))
        n = receive(payload("gcm.n.body" to "Text"))!!
        assertEquals("Vocabulary", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun nothingIsPostedWithoutThePermission() {
        assertNull(receive(data("title" to "Word", "body" to "Learn it"), granted = false))
    }

    @Test
    fun newTokenPostsNothing() {
        // A token update alone must leave the manager with no notifications.
        service().onNewToken("token")
        assertEquals(0, manager.activeNotifications.size)
    }
}
