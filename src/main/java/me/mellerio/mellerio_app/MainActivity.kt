package me.mellerio.mellerio_app

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.plugin.fcm.FcmPlugin
import edgetoedge.BarController
import edgetoedge.BarControllerApi26
import edgetoedge.BarControllerApi28
import edgetoedge.BarControllerApi29
import edgetoedge.BarControllerApi30
import edgetoedge.BarStyle
import edgetoedge.BaseBarController
import edgetoedge.DarkMode
import edgetoedge.DefaultScrims

class MainActivity : TauriActivity() {

    companion object {
        // The live activity, cleared again in onDestroy.
        @JvmField
        @Volatile
        var instance: MainActivity? = null

        // True between onResume and onPause.
        @JvmField
        @Volatile
        var resumed: Boolean = false

        // Turns a notification launch into a VIEW intent: the deepLink extra
        // is used as is, otherwise a link is built from the
        // thingsCollectionId, eventType and envelopeId extras.
        fun applyDeepLink(intent: Intent?) {
            if (intent == null) return
            // Silent-wake launches must not navigate anywhere.
            if (intent.getBooleanExtra("fcmSilentWake", false)) return
            val explicitDeepLink = intent.getStringExtra("deepLink")
            // A blank deepLink counts as absent and falls through to the collection-id path.
            if (!explicitDeepLink.isNullOrBlank()) {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(explicitDeepLink)
                return
            }
            val fcmCollectionId = intent.getStringExtra("thingsCollectionId")
            // With neither extra present, the intent's action and data stay unchanged.
            if (!fcmCollectionId.isNullOrBlank()) {
                // Missing eventType or envelopeId are passed on as empty strings.
                val eventType = intent.getStringExtra("eventType") ?: ""
                val envelopeId = intent.getStringExtra("envelopeId") ?: ""
                val deepLink = MelleRioFcmService.buildDeepLink(fcmCollectionId, eventType, envelopeId)
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(deepLink)
            }
        }
    }

    // Set when the activity was started or re-delivered as a silent wake.
    @JvmField
    @Volatile
    var silentWake: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // WebView debugging is enabled only for packages ending in ".dev".
        if (packageName.endsWith(".dev")) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Read the silent-wake flag from the launch intent before Tauri's onCreate runs.
        intent?.let { if (it.getBooleanExtra("fcmSilentWake", false)) silentWake = true }

        // Rewrite the intent before super.onCreate so the VIEW action and data are already in
        // place.
        applyDeepLink(intent)
        val detectDarkMode: (Resources) -> Boolean = DarkMode.DETECTOR
        val defaultBarStyle = BarStyle(0, 0, detectDarkMode)
        val customBarStyle = BarStyle(DefaultScrims.LIGHT, DefaultScrims.DARK, detectDarkMode)
        val decorView = window.decorView

        // Both bars use the same detector, so the two flags always match.
        val statusBarIsDark = detectDarkMode.invoke(decorView.resources)
        val navigationBarIsDark = detectDarkMode.invoke(decorView.resources)

        // Mirror EdgeToEdge.enable's controller selection + setUp call, but
        // keep a handle so we can chain adjustLayoutInDisplayCutoutMode.
        val barController: BarController = when {
            // Checked from the highest SDK level down, so each device gets the newest matching
            // controller.
            Build.VERSION.SDK_INT >= 30 -> BarControllerApi30()
            Build.VERSION.SDK_INT >= 29 -> BarControllerApi29()
            Build.VERSION.SDK_INT >= 28 -> BarControllerApi28()
            Build.VERSION.SDK_INT >= 26 -> BarControllerApi26()
            else -> BaseBarController()
        }
        barController.setUp(
            defaultBarStyle,
            customBarStyle,
            window,
            decorView,
            statusBarIsDark,
            navigationBarIsDark
        )
        barController.adjustLayoutInDisplayCutoutMode(window)
        // Bar styling runs before super.onCreate.
        super.onCreate(savedInstanceState)
        // Published only after super.onCreate has returned.
        instance = this
    }

    override fun onDestroy() {
        // Only clear if no newer activity has replaced this one, so its registration survives this
        // destroy.
        if (instance === this) {
            instance = null
            resumed = false
        }
        super.onDestroy()
    }

    // A new intent delivered to the running activity: update the intent so
    // getIntent() returns the new one and apply its deep link.
    override fun onNewIntent(intent: Intent) {
        if (intent.getBooleanExtra("fcmSilentWake", false)) silentWake = true
        applyDeepLink(intent)
        // Set after applyDeepLink so getIntent() returns the rewritten intent.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Forward FCM wakeups queued while in the background to the JS side.
        val ctx = applicationContext
        val pending = MelleRioFcmService.loadPendingWakeups(ctx)
        for (wakeup in pending) {
            // If the plugin instance is null, these wakeups are not delivered here.
            FcmPlugin.getInstance()?.trigger(
                "push-wakeup",
                wakeup.toJsObject(),
            )
        }
    }

    override fun onPause() {
        // Cleared before super.onPause.
        resumed = false
        super.onPause()
    }
}
