/*
 * Runnable that holds one of two deferred jobs in shared fields, and the constructor used picks
 * the job: kind 0 runs an upload step for an Uploader, and kind 1 opens notification settings for
 * a plugin call. The fields are typed Any and cast back in run, so each constructor's argument
 * order decides which cast applies. For uploads, a critical section runs first. Then the
 * connectivity check picks an immediate upload or an OfflineRetry, a GuardException reschedules
 * with the next index, and the extra Runnable runs last. For settings, the Invoke is resolved
 * after an activity starts, or rejected if an exception is thrown.
 */
package app.notify

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import app.tauri.plugin.Invoke
import callbacks.MultiCallback
import guard.GuardException
import me.mellerio.mellerio_app.MelleRioNotifyPlugin
import transport.UploadContext

class NotificationTask : Runnable {

    /**
     * Selects the branch in run: 0 means upload, and any other value takes the settings branch,
     * though only 1 is ever set.
     */
    val kind : Int
    /**
     * Upload attempt index for kind 0; app UID for kind 1.
     */
    val index : Int
    val target : Any
    val argument : Any
    val extra : Any

    constructor(target : Uploader, argument : UploadContext, index : Int, extra : Runnable) {
        this.kind = 0
        this.index = index
        this.target = target
        this.argument = argument
        this.extra = extra
    }

    constructor(
        target : MelleRioNotifyPlugin,
        argument : Invoke,
        extra : String,
        index : Int,
    ) {
        this.kind = 1
        this.index = index
        this.target = target
        this.argument = argument
        this.extra = extra
    }

    override fun run() {
        when(this.kind) {
            0 -> {
                val target = this.target as Uploader
                val argument = this.argument as UploadContext
                val extra = this.extra as Runnable

                val guard = target.guard
                try {
                    guard.runCriticalSection(MultiCallback(4, target.eventStore))
                    // Upload now when the device is online, otherwise queue a retry.
                    val connMgr = target.context.getSystemService("connectivity") as ConnectivityManager
                    // activeNetworkInfo is null when there is no default network, which routes to
                    // the offline retry like a disconnected network does.
                    val activeNetworkInfo = connMgr.activeNetworkInfo
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                        target.upload(argument, index)
                    } else {
                        guard.runCriticalSection(OfflineRetry(target, argument, index))
                    }
                } catch (_: GuardException) {
                    // The retry uses the next index, so attempt 3 that hits a GuardException is
                    // rescheduled as attempt 4.
                    target.retryScheduler.schedule(argument, index + 1, false)
                } finally {
                    // Runs in finally, so the completion Runnable fires after an upload, an
                    // offline retry or a guard failure alike.
                    extra.run()
                }
            }
            else -> {
                val plugin = this.target as MelleRioNotifyPlugin
                val invoke = this.argument as Invoke
                val appPackage = this.extra as String
                val appUid = this.index
                val activity = plugin.activity

                // Open the app's notification settings, or its details page as a fallback.
                try {
                    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", appPackage)
                    intent.putExtra("android.provider.extra.APP_UID", appUid)
                    intent.putExtra("app_package", appPackage)
                    intent.putExtra("app_uid", appUid)
                    intent.putExtra("package", appPackage)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // resolveActivity returns null when no activity handles the action, which
                    // selects the app details page instead.
                    val resolved = intent.resolveActivity(activity.packageManager)
                    if (resolved != null) {
                        activity.startActivity(intent)
                        invoke.resolve()
                    } else {
                        val detailsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        detailsIntent.setData(Uri.fromParts("package", appPackage, null))
                        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(detailsIntent)
                        invoke.resolve()
                    }
                } catch (e: Exception) {
                    // A null exception message falls back to a fixed text, so the rejection always
                    // carries a string.
                    invoke.reject(e.message ?: "Failed to open notification settings")
                }
            }
        }
    }
}
