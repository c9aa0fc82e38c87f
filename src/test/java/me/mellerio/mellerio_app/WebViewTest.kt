/*
 * Tests how MainActivity's RustWebView and its RustWebChromeClient connect the page to the rest of
 * the app. Page IPC messages and script results are recorded in Rust.messages and
 * Rust.evalResults. JavaScript alert, confirm and prompt calls open dialogs that answer the page
 * through their buttons, camera permission requests go through the activity's runtime permission
 * flow, and file choosers return their result through an activity result. @Before launches a fresh
 * activity and takes the web view and chrome client it installed.
 */
package me.mellerio.mellerio_app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: RustWebView
    private lateinit var client: RustWebChromeClient

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.webView()
        client = webView.webChromeClient as RustWebChromeClient
    }

    @Test
    fun pageIpcHandsViewIdUrlAndMessageToTheCore() {
        // onPageStarted records the URL that later IPC messages report.
        webView.webViewClient.onPageStarted(webView, "https://tauri.localhost/", null)
        val ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
        // Clearing the recorded messages makes single() count only what this test sends.
        Rust.messages.clear()

        // A null message is dropped; only the JSON string is recorded, together with the view id
        // and page URL.
        ipc.postMessage(null)
        ipc.postMessage("{\"cmd\":\"ping\"}")

        val sent = Rust.messages.single()
        assertEquals(webView.id, sent.webViewId)
        assertEquals("https://tauri.localhost/", sent.url)
        assertEquals("{\"cmd\":\"ping\"}", sent.message)
    }

    @Test
    fun scriptResultGoesBackToTheCoreUnderItsId() {
        webView.evalScript(7, "1 + 1")
        // evalScript posts its work to the main thread, so the looper must be idled before the
        // script reaches the web view.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("1 + 1", shadowOf(webView).lastEvaluatedJavascript)
        // Calling the captured callback stands in for the engine's reply; the value is stored
        // under script id 7.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("2")
        assertEquals("2", Rust.evalResults[7])
    }

    private fun press(button: Int, typed: String? = null) {
        // Works on the most recently shown dialog. typed fills its EditText view, which only a
        // prompt has, and the check after idling requires the click to dismiss the dialog.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (typed != null) (shadowOf(dialog).view as EditText).setText(typed)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dialogsAnswerThePageThroughTheirButtons() {
        val confirmed = ArrayList<Boolean>()
        val receiver = JsResult.ResultReceiver { confirmed.add(it.result) }
        val results = listOf(JsResult(receiver), JsResult(receiver), JsResult(receiver), JsPromptResult(receiver))

        client.onJsAlert(webView, null, "hi", results[0])
        press(DialogInterface.BUTTON_POSITIVE)
        client.onJsConfirm(webView, null, "sure?", results[1])
        press(DialogInterface.BUTTON_POSITIVE)
        client.onJsConfirm(webView, null, "sure?", results[2])
        press(DialogInterface.BUTTON_NEGATIVE)
        client.onJsPrompt(webView, null, "name?", "x", results[3] as JsPromptResult)
        press(DialogInterface.BUTTON_NEGATIVE)
        // The alert and the first confirm are confirmed, while the second confirm and the prompt
        // are cancelled via the negative button.
        assertEquals(listOf(true, true), confirmed)
        assertEquals(listOf(false, false, true, true), results.map { shadowOf(it).wasCancelled() })

        val prompt = JsPromptResult(receiver)
        client.onJsPrompt(webView, null, "name?", "x", prompt)
        press(DialogInterface.BUTTON_POSITIVE, "Ada")
        // Text typed before pressing OK becomes the prompt's string result.
        assertEquals("Ada", prompt.stringResult)
    }

    private fun cameraRequest(answers: MutableList<String>) =
        object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://tauri.localhost")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add("grant " + resources.joinToString()) }
            override fun deny() { answers.add("deny") }
        }

    @Test
    fun permissionRequestsAreAskedForThenGrantedOrDenied() {
        val answers = ArrayList<String>()
        // Round one answers the CAMERA prompt with denied and round two with granted; each time
        // the request must be turned into that one permission and answered to match.
        for (grant in intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            client.onPermissionRequest(cameraRequest(answers))
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(grant))
        }
        // With CAMERA already granted, the request is granted again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        client.onPermissionRequest(cameraRequest(answers))

        val granted = "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE
        assertEquals(listOf("deny", granted, granted), answers)
    }

    @Test
    fun aChosenFileReachesThePage() {
        val chosen = ArrayList<Array<Uri>?>()
        val params =
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            }
        val file = Uri.parse("content://files/1")

        // Returning true claims the chooser. The chooser is started for a result; an OK result
        // with data delivers that one Uri, and the cancelled second run delivers null.
        assertTrue(client.onShowFileChooser(webView, { chosen.add(it) }, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        client.onShowFileChooser(webView, { chosen.add(it) }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertArrayEquals(arrayOf(file), chosen[0])
        assertNull(chosen[1])
    }
}
