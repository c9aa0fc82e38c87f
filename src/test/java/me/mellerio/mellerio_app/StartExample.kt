/*
 * Runs one start-to-end scenario and prints what it sees instead of asserting, so it fails only if
 * a step throws.
 */
package me.mellerio.mellerio_app

import android.content.Intent
import app.tauri.plugin.Invoke
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, run apart from the tests (see README): it plays the hosts' part and no more.
 * Android launches MainActivity from a launcher intent, Firebase delivers one message to the
 * service and the Tauri runtime calls one plugin command; what came back is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // A deepLink system property, when given, is added as the launch extra, just as a
        // notification tap would add it.
        System.getProperty("deepLink")?.let { launch.putExtra("deepLink", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("MainActivity: action=${activity.intent.action} data=${activity.intent.data} content=${activity.webView()}")

        val service = Robolectric.buildService(MelleRioFcmService::class.java).create().get()
        // The message carries both ids and is fresh, so it is queued and the command below can
        // return it.
        service.onMessageReceived(
            RemoteMessage.Builder("example@fcm").addData("thingsCollectionId", "c1").addData("envelopeId", "e1").build(),
        )

        // The Invoke callback prints the resolved data, or the error message when the command
        // rejects.
        MelleRioNotifyPlugin(activity).takePendingFcmWakeups(
            Invoke("{}") { data, error -> println("takePendingFcmWakeups: ${data ?: error}") },
        )
    }
}
