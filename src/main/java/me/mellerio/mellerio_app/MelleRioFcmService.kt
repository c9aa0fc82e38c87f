/*
 * Handles incoming FCM pushes and token refreshes for the app. Each usable message is written to a
 * capped, deduplicated JSON queue in shared preferences, sent to the FCM plugin when that plugin
 * is loaded, and, while the activity is not resumed, handed to a main-thread handler that posts
 * one tray notification per coalesce key after a short delay. The companion object holds the state
 * shared across messages: the delayed posts and their wakeups, the last alert time per
 * notification id, and the locks guarding each. The plugin bridge calls the same companion helpers
 * to read or prune the queue and to post a tray notification directly.
 */
package me.mellerio.mellerio_app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.tauri.plugin.JSObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.plugin.fcm.FcmPlugin
import notifications.NotificationChannelFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives FCM messages, queues them as pending wakeups in shared preferences, forwards them
 * to the FCM plugin and, while the UI is not in the foreground, schedules a coalesced tray post.
 */
class MelleRioFcmService : FirebaseMessagingService() {
    /**
     * Title, body and channel come from the notification payload first, then from the data map,
     * then from fixed defaults. The routing ids come only from the data map.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "Message received from: ${message.from}")

        val data = message.data
        val title = message.notification?.title ?: data["title"] ?: "MelleRio"
        val body = message.notification?.body ?: data["body"] ?: "Open MelleRio to catch up"
        val channelId = message.notification?.channelId ?: data["channelId"] ?: "mellerio_sync"
        val thingsCollectionId = data["thingsCollectionId"].orEmpty()
        val eventType = data["eventType"].orEmpty()
        val envelopeId = data["envelopeId"].orEmpty()
        // An explicit deepLink in the data wins. Otherwise one is built only when a collection id
        // exists, so a wakeup that carries just an envelopeId keeps an empty link here.
        val deepLink = data["deepLink"]
            ?: if (thingsCollectionId.isEmpty()) "" else buildDeepLink(thingsCollectionId, eventType, envelopeId)

        // At least one of the two ids is required; a message with neither is dropped before
        // anything is queued, forwarded or posted.
        if (envelopeId.isEmpty() && thingsCollectionId.isEmpty()) {
            Log.w(TAG, "FCM wakeup missing envelopeId and thingsCollectionId; ignoring")
            return
        }

        val wakeup =
            PendingWakeup(
                envelopeId = envelopeId,
                thingsCollectionId = thingsCollectionId,
                eventType = eventType,
                title = title,
                body = body,
                deepLink = deepLink,
                channelId = channelId,
                receivedAtMs = System.currentTimeMillis(),
            )
        // The persisted queue is read, rebuilt and written under queueLock so that concurrent
        // messages and removals cannot lose each other's edits. Any older entry with the same
        // non-empty envelopeId is dropped, so a redelivered envelope moves to the end. Entries
        // with empty envelopeIds are never deduplicated.
        synchronized(queueLock) {
            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val pending = JSONArray(prefs.getString(PREF_PENDING, "[]"))
            val next = JSONArray()
            for (i in 0 until pending.length()) {
                val item = pending.getJSONObject(i)
                if (envelopeId.isNotEmpty() && item.optString("envelopeId") == envelopeId) continue
                next.put(item)
            }
            next.put(
                JSONObject()
                    .put("envelopeId", wakeup.envelopeId)
                    .put("thingsCollectionId", wakeup.thingsCollectionId)
                    .put("eventType", wakeup.eventType)
                    .put("title", wakeup.title)
                    .put("body", wakeup.body)
                    .put("deepLink", wakeup.deepLink)
                    .put("channelId", wakeup.channelId)
                    .put("receivedAtMs", wakeup.receivedAtMs),
            )
            // The queue holds at most 32 entries, and the oldest are dropped from the front. With
            // 32 stored and a new distinct one appended, 33 becomes 32 by removing index 0.
            while (next.length() > 32) {
                next.remove(0)
            }
            prefs.edit().putString(PREF_PENDING, next.toString()).apply()
        }

        // Forward the wakeup to the Tauri FCM plugin when it is loaded.
        val fcm = FcmPlugin.getInstance()
        // When the plugin is not loaded, the persisted queue is the only record the UI can later
        // read.
        fcm?.trigger("push-wakeup", wakeup.toJsObject())

        // The tray post is deferred while the UI is in the foreground; otherwise a
        // coalesced post is scheduled per collection (or envelope).
        if (MainActivity.instance != null && MainActivity.resumed) {
            Log.d(TAG, "UI foreground — defer tray until local import")
        } else {
            Log.d(TAG, "UI not foreground — schedule coalesced tray post (BAL)")
            val app = applicationContext
            // The key groups posts per collection. Without a collection id it falls back to
            // "envelope:<envelopeId>", or "envelope:<receivedAtMs>" when that is empty too, so
            // such wakeups only merge with redeliveries of the same envelope.
            val coalesceKey =
                thingsCollectionId.trim().ifEmpty {
                    "envelope:${if (envelopeId.isEmpty()) wakeup.receivedAtMs.toString() else envelopeId}"
                }
            // The newest wakeup replaces any waiting one, and its earlier runnable is cancelled
            // before a new one is queued. Three messages for collection "c1" arriving 500 ms apart
            // therefore produce one post, 1500 ms after the last, using the last message's text.
            synchronized(pendingLock) {
                pendingWakeups[coalesceKey] = wakeup
                scheduledPosts.remove(coalesceKey)?.let { mainHandler.removeCallbacks(it) }
                val runnable = WakeupPoster(app, coalesceKey)
                scheduledPosts[coalesceKey] = runnable
                mainHandler.postDelayed(runnable, COALESCE_DELAY_MS)
            }
        }
    }

    /**
     * Without a loaded plugin, the token is kept under the plugin's preferences keys so it can be
     * picked up later.
     */
    override fun onNewToken(token: String) {
        val fcm = FcmPlugin.getInstance()
        if (fcm != null) {
            fcm.trigger("token-refresh", JSObject().put("token", token))
        } else {
            // Plugin not loaded: keep the token in the plugin's preferences.
            getSharedPreferences("fcm_plugin", Context.MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .apply()
        }
    }

    /**
     * A delayed runnable on the main looper that posts the wakeup stored for its key at run time,
     * not the one present when it was scheduled.
     */
    private class WakeupPoster(
        private val app: Context,
        private val coalesceKey: String,
    ) : Runnable {
        override fun run() {
            synchronized(pendingLock) {
                scheduledPosts.remove(coalesceKey)
                // If the entry has already been taken, nothing is posted. The notification is
                // shown while pendingLock is still held.
                val wakeup = pendingWakeups.remove(coalesceKey) ?: return
                showWakeupNotification(
                    app,
                    wakeup.title,
                    wakeup.body,
                    wakeup.deepLink,
                    wakeup.channelId,
                    wakeup.thingsCollectionId,
                    wakeup.eventType,
                    wakeup.envelopeId,
                )
            }
        }
    }

    companion object {
        /**
         * One wakeup as queued and forwarded. Its JSON keys are the same in the persisted queue,
         * in toJsObject and in loadPendingWakeups.
         */
        data class PendingWakeup(
            val envelopeId: String,
            val thingsCollectionId: String,
            val eventType: String,
            val title: String,
            val body: String,
            val deepLink: String,
            val channelId: String,
            val receivedAtMs: Long,
        ) {
            fun toJsObject(): JSObject =
                JSObject()
                    .put("envelopeId", envelopeId)
                    .put("thingsCollectionId", thingsCollectionId)
                    .put("eventType", eventType)
                    .put("title", title)
                    .put("body", body)
                    .put("deepLink", deepLink)
                    .put("channelId", channelId)
                    .put("receivedAtMs", receivedAtMs)
        }

        private const val TAG = "MelleRioFcm"
        private const val PREFS_NAME = "mellerio_fcm_wakeups"
        private const val PREF_PENDING = "pending"

        /**
         * Wakeups waiting for their delayed tray post and the scheduled posts, keyed by
         * coalesce key; plus the time each notification id last alerted.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * pendingLock guards pendingWakeups and scheduledPosts; postLock guards lastPostedAt;
         * queueLock guards each read-modify-write of the persisted queue.
         */
        private val pendingLock = Any()
        private val queueLock = Any()
        private val pendingWakeups = HashMap<String, PendingWakeup>()
        private val scheduledPosts = HashMap<String, WakeupPoster>()
        private val lastPostedAt = HashMap<Int, Long>()
        private val postLock = Any()

        /**
         * Reads the queue without queueLock and without changing it. Missing fields take the same
         * defaults onMessageReceived uses. Only wakeups received within the last 10 minutes are
         * returned, so an entry stamped 11 minutes ago stays stored but is omitted.
         */
        fun loadPendingWakeups(context: Context): ArrayList<PendingWakeup> {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val arr = JSONArray(prefs.getString(PREF_PENDING, "[]"))
            val now = System.currentTimeMillis()
            val result = ArrayList<PendingWakeup>()
            for (i in 0 until arr.length()) {
                val item = arr.getJSONObject(i)
                val wakeup =
                    PendingWakeup(
                        envelopeId = item.optString("envelopeId"),
                        thingsCollectionId = item.optString("thingsCollectionId"),
                        eventType = item.optString("eventType"),
                        title = item.optString("title", "MelleRio"),
                        body = item.optString("body", "Open MelleRio to catch up"),
                        deepLink = item.optString("deepLink"),
                        channelId = item.optString("channelId", "mellerio_sync"),
                        receivedAtMs = item.optLong("receivedAtMs", 0L),
                    )
                // Skip wakeups older than 10 minutes; entries without a timestamp are kept.
                if (wakeup.receivedAtMs <= 0L || now - wakeup.receivedAtMs <= 10 * 60 * 1000L) {
                    result.add(wakeup)
                }
            }
            return result
        }

        /**
         * Removes every queued entry with exactly this envelopeId. A blank id is ignored, so the
         * entries queued with empty envelopeIds can only leave through the 32-entry cap.
         */
        fun removePendingWakeup(context: Context, envelopeId: String) {
            if (envelopeId.isBlank()) return
            synchronized(queueLock) {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val pending = JSONArray(prefs.getString(PREF_PENDING, "[]"))
                val next = JSONArray()
                for (i in 0 until pending.length()) {
                    val item = pending.getJSONObject(i)
                    if (item.optString("envelopeId") != envelopeId) next.put(item)
                }
                prefs.edit().putString(PREF_PENDING, next.toString()).apply()
            }
        }

        fun buildDeepLink(
            thingsCollectionId: String,
            eventType: String,
            envelopeId: String,
        ): String {
            val builder =
                Uri.Builder()
                    .scheme("mellerio")
                    .authority("notify")
                    .appendQueryParameter("thingsCollectionId", thingsCollectionId)
                    .appendQueryParameter("eventType", eventType)
            if (envelopeId.isNotBlank()) {
                builder.appendQueryParameter("envelopeId", envelopeId)
            }
            return builder.build().toString()
        }

        /**
         * Posts one tray notification that opens MainActivity on the resolved deep link, replacing
         * earlier posts for the same collection and staying silent when the same id alerted
         * recently.
         */
        fun showWakeupNotification(
            context: Context,
            title: String,
            body: String,
            deepLink: String?,
            channelId: String?,
            thingsCollectionId: String? = null,
            eventType: String? = null,
            envelopeId: String? = null,
        ) {
            // A blank channel falls back to mellerio_sync. On O and later the channel is created
            // only if missing, so an existing channel keeps its settings.
            val ch = channelId?.takeIf { it.isNotBlank() } ?: "mellerio_sync"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(NotificationManager::class.java)
                if (nm != null && nm.getNotificationChannel(ch) == null) {
                    nm.createNotificationChannel(NotificationChannelFactory.create(ch))
                }
            }

            // A collection id gives a stable id derived from its hashCode, so later posts for that
            // collection replace the earlier one. Without a collection id, the current millis
            // modulo Int.MAX_VALUE gives a fresh id for each post. A result of 0 is mapped to 1 in
            // both cases.
            val notifyId =
                if (!thingsCollectionId.isNullOrBlank()) {
                    thingsCollectionId.hashCode().takeIf { it != 0 } ?: 1
                } else {
                    (System.currentTimeMillis() % Int.MAX_VALUE).toInt().takeIf { it != 0 } ?: 1
                }

            // Skip if a notification with this id is already in the tray.
            val nmTray = context.getSystemService(NotificationManager::class.java)
            // NotificationManager.getActiveNotifications exists from API 23. On older devices, or
            // when it throws, the duplicate check is skipped.
            if (nmTray != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (nmTray.activeNotifications.any { it.id == notifyId }) {
                        Log.d(TAG, "tray already showing id=$notifyId — skip re-notify")
                        return
                    }
                } catch (_: SecurityException) {
                    // Fall through and try to post anyway.
                }
            }

            val intent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // A blank deepLink argument is rebuilt from the collection id when one is given.
                // Without either, the intent carries no data URI.
                val link =
                    deepLink?.takeIf { it.isNotBlank() } ?: run {
                        val cid = thingsCollectionId ?: ""
                        if (cid.isNotEmpty()) {
                            buildDeepLink(cid, eventType ?: "", envelopeId ?: "")
                        } else {
                            null
                        }
                    }
                val resolved =
                    when {
                        link.isNullOrBlank() -> null
                        !envelopeId.isNullOrBlank() && !link.contains("envelopeId=") ->
                            Uri.parse(link)
                                .buildUpon()
                                .appendQueryParameter("envelopeId", envelopeId)
                                .build()
                                .toString()
                        else -> link
                    }
                if (!resolved.isNullOrBlank()) {
                    data = Uri.parse(resolved)
                    putExtra("deepLink", resolved)
                }
                if (!thingsCollectionId.isNullOrBlank()) {
                    putExtra("thingsCollectionId", thingsCollectionId)
                }
                if (!eventType.isNullOrBlank()) {
                    putExtra("eventType", eventType)
                }
                if (!envelopeId.isNullOrBlank()) {
                    putExtra("envelopeId", envelopeId)
                }
            }
            // Using notifyId as the request code keeps one PendingIntent per notification id.
            // FLAG_UPDATE_CURRENT makes a repost for the same collection refresh its link and
            // extras.
            val pi = PendingIntent.getActivity(
                context,
                notifyId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // lastPostedAt is only updated when a post alerts, so the 30-minute window runs from
            // the last audible post. With an alert at minute 0, a post at minute 10 is silent and
            // a post at minute 31 alerts again.
            val reAlert =
                synchronized(postLock) {
                    val now = System.currentTimeMillis()
                    val last = lastPostedAt[notifyId] ?: 0L
                    val within = last > 0L && now - last < REALERT_WINDOW_MS
                    if (!within) {
                        lastPostedAt[notifyId] = now
                    }
                    within
                }

            val builder = NotificationCompat.Builder(context, ch)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
            if (reAlert) {
                builder.setSilent(true)
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            val notification = builder.build()

            try {
                // Without the notification permission, the post is logged and dropped.
                // lastPostedAt has already recorded it at this point.
                NotificationManagerCompat.from(context).notify(notifyId, notification)
            } catch (e: SecurityException) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted", e)
            }
        }

        /**
         * COALESCE_DELAY_MS is the wait before a delayed post runs; REALERT_WINDOW_MS is the
         * 30-minute silent window.
         */
        private const val COALESCE_DELAY_MS = 1500L
        private const val REALERT_WINDOW_MS = 30 * 60_000L
    }
}
