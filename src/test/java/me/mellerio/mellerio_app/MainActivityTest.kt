/*
 * Drives MainActivity through Robolectric lifecycles. The tests check how launch and new intents
 * are rewritten into deep-link VIEW intents, how the web view and system bars are set up, and how
 * resuming forwards queued FCM wakeups to a loaded FcmPlugin. The launcher helper builds launcher
 * intents carrying string or boolean extras, and the webView() extension reads the view the
 * activity puts first in its content frame. Companion state (MainActivity.instance,
 * MainActivity.resumed, FcmPlugin.current) outlives a single activity, so tests check it across
 * activities and reset the plugin after each test.
 */
package me.mellerio.mellerio_app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.WindowManager.LayoutParams
import androidx.core.view.WindowCompat
import org.robolectric.RuntimeEnvironment
import app.tauri.plugin.JSObject
import edgetoedge.BarControllerApi26
import edgetoedge.BarControllerApi28
import edgetoedge.BarControllerApi29
import edgetoedge.BarStyle
import edgetoedge.BaseBarController
import edgetoedge.DarkMode
import edgetoedge.DefaultScrims
import com.plugin.fcm.FcmPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @After
    fun unloadPlugin() {
        // FcmPlugin.current is shared static state; clearing it stops a plugin built in one test
        // from receiving another test's events.
        FcmPlugin.current = null
    }

    private fun launcher(vararg extras: Pair<String, Any>) =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java).apply {
            // Only Boolean and String extras are handled; any other value type fails the String
            // cast.
            extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v as String) }
        }

    @Test
    fun launchWithDeepLinkShowsTheWiredWebViewAndStylesTheBars() {
        // setup() runs create through resume; by then the deepLink extra has turned the intent
        // into ACTION_VIEW with that link as its data.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher("deepLink" to "mellerio://notify?x=1")).setup().get()

        assertEquals(Intent.ACTION_VIEW, activity.intent.action)
        assertEquals("mellerio://notify?x=1", activity.intent.dataString)
        assertSame(activity, MainActivity.instance)
        assertFalse(activity.silentWake)
        val webView = activity.webView()
        assertTrue(webView.webViewClient is RustWebViewClient)
        assertTrue(webView.webChromeClient is RustWebChromeClient)
        // The shadow reports interfaces added with addJavascriptInterface, so the page's bridge
        // must be registered under the name "ipc".
        assertTrue(shadowOf(webView).getJavascriptInterface("ipc") is Ipc)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, activity.window.attributes.layoutInDisplayCutoutMode)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // Without the night qualifier, the navigation bar gets the light scrim and dark icons.
        assertEquals(DefaultScrims.LIGHT, activity.window.navigationBarColor)
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightNavigationBars)
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeTakesTheDarkScrimAndLightIcons() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()

        assertEquals(DefaultScrims.DARK, activity.window.navigationBarColor)
        assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun launchWithTheThreeIdsBuildsTheLinkAndASilentWakeKeepsTheIntent() {
        val ids = arrayOf("thingsCollectionId" to "c1", "eventType" to "added", "envelopeId" to "e1")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher(*ids)).setup().get()
        // With no deepLink extra, the link is built from the three ids as query parameters, in
        // this order.
        assertEquals("mellerio://notify?thingsCollectionId=c1&eventType=added&envelopeId=e1", activity.intent.dataString)

        // With fcmSilentWake set, the same ids leave the intent as ACTION_MAIN with no data.
        val silent = Robolectric.buildActivity(MainActivity::class.java, launcher(*ids, "fcmSilentWake" to true)).setup().get()
        assertTrue(silent.silentWake)
        assertEquals(Intent.ACTION_MAIN, silent.intent.action)
        assertNull(silent.intent.data)
    }

    @Test
    fun applyDeepLinkTreatsABlankLinkAsAbsent() {
        val blank = Intent(Intent.ACTION_MAIN).putExtra("deepLink", " ").putExtra("thingsCollectionId", "c2")
        MainActivity.applyDeepLink(blank)
        // The blank link is ignored and the link is built from ids instead: a missing eventType
        // still appears as "eventType=", while a missing envelopeId is left out.
        assertEquals("mellerio://notify?thingsCollectionId=c2&eventType=", blank.dataString)

        val none = Intent(Intent.ACTION_MAIN).putExtra("deepLink", "")
        // An empty link and no ids leave the intent untouched.
        MainActivity.applyDeepLink(none)
        assertEquals(Intent.ACTION_MAIN, none.action)
        assertNull(none.data)
    }

    @Test
    fun newIntentIsRewrittenKeptAndMarksASilentWake() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup()

        // The new intent replaces the activity's intent after being rewritten the same way as at
        // launch.
        controller.newIntent(Intent().putExtra("deepLink", "mellerio://notify?y=2"))
        assertEquals("mellerio://notify?y=2", controller.get().intent.dataString)
        assertFalse(controller.get().silentWake)

        controller.newIntent(Intent().putExtra("fcmSilentWake", true))
        assertTrue(controller.get().silentWake)
    }

    @Test
    fun resumeForwardsFreshQueuedWakeupsAndPauseAndDestroyClearTheState() {
        val now = System.currentTimeMillis()
        // The entries are one minute and eleven minutes old; resume forwards only entries inside
        // the freshness window.
        val queue = JSONArray()
            .put(JSONObject().put("envelopeId", "fresh").put("receivedAtMs", now - 60_000))
            .put(JSONObject().put("envelopeId", "stale").put("receivedAtMs", now - 11 * 60_000))
        // commit() writes synchronously, so the queue is in place before the activity reads it.
        app.getSharedPreferences("mellerio_fcm_wakeups", Context.MODE_PRIVATE).edit().putString("pending", queue.toString()).commit()
        // Only create() runs here, so the plugin and its listener exist before resume forwards the
        // queue.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher()).create()
        val received = ArrayList<JSObject>()
        FcmPlugin(controller.get()).addListener("push-wakeup") { received.add(it) }

        controller.start().resume()
        assertEquals(listOf("fresh"), received.map { it.getString("envelopeId") })
        assertTrue(MainActivity.resumed)

        controller.pause()
        assertFalse(MainActivity.resumed)
        // A newer activity is set up before the old one is destroyed; the old one's pause and
        // destroy must not clear the instance and resumed state that now belong to the newer
        // activity.
        val newer = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get()
        controller.stop().destroy()
        assertSame(newer, MainActivity.instance)
        assertTrue(MainActivity.resumed)
    }

    @Test
    fun barControllersStyleTheirSdkLevels() {
        val window = Robolectric.buildActivity(MainActivity::class.java, launcher()).setup().get().window
        // The same style gives different colours per controller: the base controller applies the
        // second value (0x22) and the API 26 controller the first (0x11).
        val style = BarStyle(0x11, 0x22, DarkMode.DETECTOR)

        BaseBarController().setUp(style, style, window, window.decorView, false, false)
        assertEquals(0x22, window.navigationBarColor)
        BaseBarController().adjustLayoutInDisplayCutoutMode(window)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)

        BarControllerApi26().setUp(style, style, window, window.decorView, false, false)
        assertEquals(0x11, window.navigationBarColor)

        BarControllerApi28().adjustLayoutInDisplayCutoutMode(window)
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)

        // The API 29 controller leaves status bar contrast unenforced for the first style and
        // enforces navigation bar contrast for the all-zero second style.
        BarControllerApi29().setUp(style, BarStyle(0, 0, DarkMode.DETECTOR), window, window.decorView, false, false)
        assertFalse(window.isStatusBarContrastEnforced)
        assertTrue(window.isNavigationBarContrastEnforced)
    }
}

/**
 * requireViewById throws if the content frame is missing, and the cast fails unless its first
 * child is the RustWebView.
 */
fun MainActivity.webView(): RustWebView = requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as RustWebView
