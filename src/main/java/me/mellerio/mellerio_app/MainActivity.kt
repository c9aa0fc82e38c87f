package me.mellerio.mellerio_app

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import b.C_2
import b.D_2
import b.m_2
import b.n_2
import b.o_2
import b.p_2
import b.q_2
import b.r_2
import com.plugin.fcm.FcmPlugin
import l2.k3_2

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
        val detectDarkMode: (Resources) -> Boolean = C_2.U
        val defaultBarStyle = D_2(0, 0, detectDarkMode)
        val customBarStyle = D_2(m_2.a, m_2.b, detectDarkMode)
        val decorView = window.decorView

        // Both bars use the same detector, so the two flags always match.
        val statusBarIsDark = detectDarkMode.invoke(decorView.resources) as Boolean
        val navigationBarIsDark = detectDarkMode.invoke(decorView.resources) as Boolean

        // Mirror EdgeToEdge.enable's controller selection + b call, but
        // keep a handle so we can chain a.
        val barController: k3_2 = when {
            // Checked from the highest SDK level down, so each device gets the newest matching
            // controller.
            Build.VERSION.SDK_INT >= 30 -> r_2()
            Build.VERSION.SDK_INT >= 29 -> q_2()
            Build.VERSION.SDK_INT >= 28 -> p_2()
            Build.VERSION.SDK_INT >= 26 -> o_2()
            else -> n_2()
        }
        barController.b(
            defaultBarStyle,
            customBarStyle,
            window,
            decorView,
            statusBarIsDark,
            navigationBarIsDark
        )
        barController.a(window)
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
