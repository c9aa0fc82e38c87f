/*
 * A Tauri plugin exposing notification commands to the web layer. It reports whether notifications
 * can be shown, opens the app's notification settings, and runs the silent-wake finisher. It also
 * bridges the FCM wakeup queue kept by MelleRioFcmService: listing recent wakeups, removing one by
 * envelope, and posting a tray notification directly through the service's shared helper.
 */
package me.mellerio.mellerio_app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.notify.NotificationTask
import app.notify.SilentWakeFinisher

@TauriPlugin
class MelleRioNotifyPlugin(val activity: Activity) : Plugin(activity) {
    @Command
    fun areNotificationsEnabled(invoke: Invoke) {
        // Enabled means the system toggle is on and, from Android 13, POST_NOTIFICATIONS is
        // granted; on older versions, the runtime check counts as passed.
        val nmc = NotificationManagerCompat.from(activity)
        val systemOn = nmc.areNotificationsEnabled()
        val runtimeGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        val ret = JSObject()
        ret.put("enabled", systemOn && runtimeGranted)
        invoke.resolve(ret)
    }

    @Command
    fun openAppNotificationSettings(invoke: Invoke) {
        activity.runOnUiThread(
            NotificationTask(this, invoke, activity.packageName, activity.applicationInfo.uid),
        )
    }

    /**
     * Returns the queued FCM wakeups that are at most 10 minutes old; the queue is left as is.
     */
    @Command
    fun takePendingFcmWakeups(invoke: Invoke) {
        // Only entries under 10 minutes old come back. Removal is a separate command, so the
        // caller should remove each envelope it has handled.
        val pending = MelleRioFcmService.loadPendingWakeups(activity.applicationContext)
        val ret = JSObject()
        val wakeups = JSArray()
        pending.forEach { wakeups.put(it.toJsObject()) }
        ret.put("wakeups", wakeups)
        invoke.resolve(ret)
    }

    /**
     * Removes the queued wakeup of the given envelope.
     */
    @Command
    fun removePendingFcmWakeup(invoke: Invoke) {
        val args = invoke.parseArgs(RemovePendingFcmArgs::class.java)
        if (args.envelopeId.isNotBlank()) {
            MelleRioFcmService.removePendingWakeup(activity.applicationContext, args.envelopeId)
        }
        invoke.resolve()
    }

    /**
     * Runs the silent-wake finisher on the UI thread.
     */
    @Command
    fun finishFcmSilentWake(invoke: Invoke) {
        activity.runOnUiThread(SilentWakeFinisher(1))
        invoke.resolve()
    }

    @Command
    fun postFcmTrayNotify(invoke: Invoke) {
        // A direct post skips the coalescing delay and the foreground check. It still goes through
        // the tray duplicate check and the re-alert window.
        val args = invoke.parseArgs(PostFcmTrayArgs::class.java)
        val app = activity.applicationContext
        MelleRioFcmService.showWakeupNotification(
            app,
            args.title,
            args.body,
            args.deepLink,
            args.channelId,
            args.thingsCollectionId,
            args.eventType,
            args.envelopeId,
        )
        // Drop the queued wakeup of this envelope once its tray post was attempted.
        if (!args.envelopeId.isNullOrBlank()) {
            // Removal happens even when the post was skipped or refused, because
            // showWakeupNotification reports neither outcome.
            MelleRioFcmService.removePendingWakeup(app, args.envelopeId.orEmpty())
        }
        invoke.resolve()
    }
}
