/*
 * Tests the commands that MelleRioNotifyPlugin exposes to the Tauri runtime, each called directly
 * inside a set-up MainActivity. Every command receives an Invoke whose callback sorts the outcome
 * into resolved data or rejection messages, so tests count results there. The queue helpers write
 * and read the same "pending" JSON array that the FCM service keeps, which lets the tests seed
 * wakeups and check what each command left behind.
 */
package me.mellerio.mellerio_app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelleRioNotifyPluginTest {
    private lateinit var activity: MainActivity
    private lateinit var plugin: MelleRioNotifyPlugin
    private val resolved = ArrayList<JSObject>()
    private val rejected = ArrayList<String>()

    @Before
    fun loadPlugin() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin = MelleRioNotifyPlugin(activity)
    }

    /**
     * The callback gets data on resolve and an error message on reject; each non-null one goes to
     * its own list.
     */
    private fun invoke(args: String = "{}") = Invoke(args) { data, error -> data?.let { resolved.add(it) }; error?.let { rejected.add(it) } }

    private fun queue(vararg entries: JSONObject) =
        activity.getSharedPreferences("mellerio_fcm_wakeups", Context.MODE_PRIVATE).edit()
            .putString("pending", JSONArray(entries.toList()).toString()).commit()

    private fun queued() =
        JSONArray(activity.getSharedPreferences("mellerio_fcm_wakeups", Context.MODE_PRIVATE).getString("pending", "[]")).length()

    @Test
    fun areNotificationsEnabledNeedsTheSwitchAndTheGrant() {
        // Results in order: no permission gives false, a grant gives true, and turning off the
        // NotificationManager switch gives false again, so both the grant and the switch are
        // required.
        plugin.areNotificationsEnabled(invoke())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        plugin.areNotificationsEnabled(invoke())
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        plugin.areNotificationsEnabled(invoke())

        assertEquals(listOf(false, true, false), resolved.map { it.getBoolean("enabled") })
    }

    @Test
    fun openAppNotificationSettingsOpensSettingsOrTheDetailsPageOrRejects() {
        // Nothing resolves the app notification settings intent yet, so the command falls back to
        // the application details page for this package.
        plugin.openAppNotificationSettings(invoke())
        val details = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.action)
        assertEquals("package:me.mellerio.mellerio_app", details.dataString)

        val settings = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        // Once the settings intent resolves, it is started with the package name and the app's uid
        // as extras.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            settings, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } })
        plugin.openAppNotificationSettings(invoke())
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(settings.action, opened.action)
        assertEquals("me.mellerio.mellerio_app", opened.getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertEquals(activity.applicationInfo.uid, opened.getIntExtra("app_uid", -1))
        assertEquals(2, resolved.size)

        shadowOf(activity.packageManager).removeResolveInfosForIntent(settings, "android")
        // With the resolver removed and checkActivities on, starting an unresolvable activity
        // throws; the command rejects instead of resolving.
        shadowOf(activity.application).checkActivities(true)
        plugin.openAppNotificationSettings(invoke())
        assertEquals(1, rejected.size)
    }

    @Test
    fun takePendingFcmWakeupsReturnsFreshOnesAndKeepsTheQueue() {
        val now = System.currentTimeMillis()
        // An entry 600 001 ms old is left out, while the one from now is returned.
        queue(JSONObject().put("envelopeId", "new").put("receivedAtMs", now), JSONObject().put("envelopeId", "old").put("receivedAtMs", now - 600_001))

        plugin.takePendingFcmWakeups(invoke())

        val wakeups = resolved.single().getJSONArray("wakeups")
        assertEquals(1, wakeups.length())
        assertEquals("new", wakeups.getJSONObject(0).getString("envelopeId"))
        // Entries without a title come back with a default title.
        assertEquals("MelleRio", wakeups.getJSONObject(0).getString("title"))
        // Taking wakeups only reads them; both entries stay queued.
        assertEquals(2, queued())
    }

    @Test
    fun removePendingFcmWakeupRemovesOnlyThatEnvelope() {
        queue(JSONObject().put("envelopeId", "a"), JSONObject().put("envelopeId", "b"))

        // A blank envelopeId removes nothing, yet the call still resolves, which is why two
        // results are counted at the end.
        plugin.removePendingFcmWakeup(invoke("{\"envelopeId\":\" \"}"))
        assertEquals(2, queued())
        plugin.removePendingFcmWakeup(invoke("{\"envelopeId\":\"a\"}"))

        assertEquals(1, queued())
        assertEquals(2, resolved.size)
    }

    @Test
    fun finishFcmSilentWakeSendsOnlyASilentWakeToTheBack() {
        // Without a silent wake the task stays in front, but the command still resolves.
        plugin.finishFcmSilentWake(invoke())
        assertFalse(shadowOf(activity).isTaskMovedToBack)

        activity.silentWake = true
        // Only a silent wake moves the task to the back, and doing so clears the flag.
        plugin.finishFcmSilentWake(invoke())
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.silentWake)
        assertEquals(2, resolved.size)
    }

    @Test
    fun postFcmTrayNotifyPostsAndDropsTheQueuedEnvelope() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        queue(JSONObject().put("envelopeId", "p1"))

        // The unknown field is ignored. The post uses the collection id's hashCode as its id, and
        // envelope p1 is dropped from the queue.
        plugin.postFcmTrayNotify(invoke("{\"thingsCollectionId\":\"garage\",\"envelopeId\":\"p1\",\"unknown\":1}"))

        val posted = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification("garage".hashCode())
        assertEquals("Brightlog", posted.extras.getString("android.title"))
        assertEquals(0, queued())
        assertEquals(1, resolved.size)
    }
}
