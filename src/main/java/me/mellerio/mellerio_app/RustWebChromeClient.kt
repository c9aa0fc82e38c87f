/*
 * Each request that needs the user first sets a listener, then launches one of two launchers; the
 * result comes back through that launcher's RustWebChromeDispatcher. JS dialogs are AlertDialogs
 * whose buttons or cancellation settle the page's JsResult. Every override returns true, which
 * tells the WebView that the app will complete the request itself.
 */
package me.mellerio.mellerio_app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Answers the page's permission requests, file chooser and JS dialogs. The launchers are
 * registered at creation, so the client must be created before the activity starts.
 */
class RustWebChromeClient(private val activity: ComponentActivity) : WebChromeClient() {
    fun interface PermissionListener {
        fun onPermissionSelect(isGranted: Boolean)
    }

    // Set before each launch; the dispatcher hands the launch's result to them.
    var permissionListener: PermissionListener? = null
    var activityListener: ActivityResultCallback<ActivityResult>? = null

    /**
     * registerForActivityResult throws IllegalStateException once the activity is STARTED, which
     * is why both launchers are registered in the constructor.
     */
    private val permissionLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            RustWebChromeDispatcher(this, 0)::onActivityResult,
        )
    private val activityLauncher =
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            RustWebChromeDispatcher(this, 1)::onActivityResult,
        )

    /**
     * Grants at once what the app already holds, otherwise asks the user and grants or denies
     * the whole request by the answer. Resources without an app permission are not granted.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val permissions =
            request.resources.mapNotNull {
                // Only video and audio capture map to an app permission; every other resource adds
                // nothing to the array.
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }.toTypedArray()
        // For example, a request for video capture while CAMERA is already held is granted here
        // without a prompt; the grant covers every requested resource.
        if (PermissionHelper.hasPermissions(activity, permissions)) {
            request.grant(request.resources)
            return
        }
        // One listener field serves all requests, so a second request that arrives before the
        // first answer replaces the first request's listener.
        permissionListener = PermissionListener { granted -> if (granted) request.grant(request.resources) else request.deny() }
        permissionLauncher.launch(permissions)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        activityListener = ActivityResultCallback { result ->
            val uri = result.data?.data
            // Only the single data URI is passed on. A cancel, any other result code or a missing
            // URI sends null, which the WebView needs in order to end the chooser.
            filePathCallback.onReceiveValue(if (result.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
        }
        activityLauncher.launch(fileChooserParams.createIntent())
        // Returning true means the app now owns filePathCallback and must call it once.
        return true
    }

    override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        // Returning true keeps the WebView from showing its own dialog; the page waits until the
        // result is settled.
        dialog(message, result).setPositiveButton(android.R.string.ok, DialogButtonListener(result, 0)).show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult): Boolean {
        dialog(message, result)
            .setPositiveButton(android.R.string.ok, DialogButtonListener(result, 2))
            .setNegativeButton(android.R.string.cancel, DialogButtonListener(result, 1))
            .show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult,
    ): Boolean {
        // The input starts with the page's default value, and the page receives whatever text it
        // holds at the moment OK is pressed.
        val input = EditText(activity).apply { setText(defaultValue) }
        dialog(message, result)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                result.confirm(input.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, DialogButtonListener(result, 3))
            .show()
        return true
    }

    // A dialog dismissed without a button cancels the page's call, so the page never waits.
    private fun dialog(message: String?, result: JsResult): AlertDialog.Builder =
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setOnCancelListener(DialogInterface.OnCancelListener { result.cancel() })
}
