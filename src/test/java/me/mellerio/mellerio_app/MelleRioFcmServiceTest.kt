/*
 * Tests MelleRioFcmService with a paused main looper. Incoming data messages are queued as a JSON
 * array under "pending" in the "mellerio_fcm_wakeups" preferences and forwarded as push-wakeup
 * events to a loaded FcmPlugin. A single tray notification follows after a debounce, unless a
 * MainActivity is resumed. New tokens go to the plugin or into its preferences, and
 * showWakeupNotification is driven directly. @Before clears MainActivity's static state so that no
 * earlier activity counts as being in front, and it grants POST_NOTIFICATIONS so that posting is
 * allowed.
 */
package me.mellerio.mellerio_app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.tauri.plugin.JSObject
import com.google.firebase.messaging.RemoteMessage
import com.plugin.fcm.FcmPlugin
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelleRioFcmServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val tray: NotificationManager = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: MelleRioFcmService

    @Before
    fun createService() {
        MainActivity.instance = null
        MainActivity.resumed = false
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service = Robolectric.buildService(MelleRioFcmService::class.java).create().get()
    }

    @After
    fun unloadPlugin() {
        FcmPlugin.current = null
    }

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm").apply { data.forEach { (k, v) -> addData(k, v) } }.build()

    private fun queued() =
        JSONArray(app.getSharedPreferences("mellerio_fcm_wakeups", Context.MODE_PRIVATE).getString("pending", "[]"))
            .let { q -> (0 until q.length()).map { q.getJSONObject(it).getString("envelopeId") } }

    /**
     * Advances the looper clock by ms, running every delayed post that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aMessageIsQueuedForwardedAndPostedOnceAfterTheDebounce() {
        val forwarded = ArrayList<JSObject>()
        FcmPlugin(Robolectric.buildActivity(Activity::class.java).get()).addListener("push-wakeup") { forwarded.add(it) }

        // The messages arrive at 0 ms and 1000 ms. Nothing is posted at 2400 ms and one
        // notification appears by 2500 ms, which is 1500 ms after the second message: each message
        // restarts the delay.
        service.onMessageReceived(message("thingsCollectionId" to "kitchen", "envelopeId" to "a", "title" to "First"))
        idle(1000)
        service.onMessageReceived(message("thingsCollectionId" to "kitchen", "envelopeId" to "b", "title" to "Second"))
        idle(1400)
        assertEquals(0, shadowOf(tray).allNotifications.size)
        idle(100)

        assertEquals(listOf("a", "b"), queued())
        assertEquals(listOf("a", "b"), forwarded.map { it.getString("envelopeId") })
        val posted = shadowOf(tray).allNotifications.single()
        // The single post uses the latest message's title.
        assertEquals("Second", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open MelleRio to catch up", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun theQueueDedupesByEnvelopeCapsAt32AndIgnoresMessagesWithoutIds() {
        // A message without an envelopeId is neither queued nor stored.
        service.onMessageReceived(message("eventType" to "orphan"))
        assertEquals(emptyList<String>(), queued())

        // Sending e0 through e32 (33 entries) drops the oldest, e0, to keep 32. Resending e5 then
        // moves it to the end instead of adding a duplicate, so the queue runs from e1 to e5.
        for (i in 0..32) service.onMessageReceived(message("envelopeId" to "e$i"))
        service.onMessageReceived(message("envelopeId" to "e5"))

        val queue = queued()
        assertEquals(32, queue.size)
        assertEquals("e1", queue.first())
        assertEquals("e5", queue.last())
        assertEquals(1, queue.count { it == "e5" })
    }

    @Test
    fun noTrayPostWhileTheUiIsInFront() {
        // A resumed MainActivity counts as being in front, so the message is queued but no tray
        // post follows even after 2000 ms.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        service.onMessageReceived(message("thingsCollectionId" to "front", "envelopeId" to "f"))
        idle(2000)

        assertEquals(listOf("f"), queued())
        assertEquals(0, shadowOf(tray).allNotifications.size)
    }

    @Test
    fun aNewTokenGoesToThePluginOrIntoItsPreferences() {
        // With no plugin loaded, the token lands in the "fcm_plugin" preferences under
        // "fcm_token".
        service.onNewToken("t1")
        assertEquals("t1", app.getSharedPreferences("fcm_plugin", Context.MODE_PRIVATE).getString("fcm_token", null))

        val refreshed = ArrayList<String>()
        // Once a plugin is loaded, the next token goes out as a token-refresh event instead.
        FcmPlugin(Robolectric.buildActivity(Activity::class.java).get()).addListener("token-refresh") { refreshed.add(it.getString("token")) }
        service.onNewToken("t2")
        assertEquals(listOf("t2"), refreshed)
    }

    @Test
    fun aTrayPostOpensTheDeepLinkSkipsWhileShownAndReAlertsSilently() {
        // The notification id is the collection id's hashCode, so every wakeup for "garden" shares
        // a single tray slot.
        MelleRioFcmService.showWakeupNotification(app, "T", "B", "mellerio://notify?thingsCollectionId=garden", " ", "garden", "added", "v1")

        assertEquals(NotificationManager.IMPORTANCE_HIGH, tray.getNotificationChannel("mellerio_sync").importance)
        val first = shadowOf(tray).getNotification("garden".hashCode())
        assertEquals(Notification.PRIORITY_HIGH, first.priority)
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(Intent.ACTION_VIEW, tap.action)
        // The tap intent opens MainActivity with ACTION_VIEW and the given link, with the envelope
        // id appended as a query parameter.
        assertEquals("mellerio://notify?thingsCollectionId=garden&envelopeId=v1", tap.dataString)
        assertEquals(tap.dataString, tap.getStringExtra("deepLink"))
        assertEquals("added", tap.getStringExtra("eventType"))

        // While the earlier notification is still shown, this call leaves it as it was, so the
        // title stays "T".
        MelleRioFcmService.showWakeupNotification(app, "T2", "B", null, null, "garden")
        assertEquals("T", shadowOf(tray).getNotification("garden".hashCode()).extras.getString(Notification.EXTRA_TITLE))

        tray.cancelAll()
        // After the tray is cleared the same slot is posted again at default priority, and its tap
        // link carries no envelopeId.
        MelleRioFcmService.showWakeupNotification(app, "T3", "B", null, null, "garden")
        val again = shadowOf(tray).getNotification("garden".hashCode())
        assertEquals("T3", again.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Notification.PRIORITY_DEFAULT, again.priority)
        assertNull(shadowOf(again.contentIntent).savedIntent.data?.getQueryParameter("envelopeId"))
    }
}
