/*
 * Each instance takes a fresh view id and turns on JavaScript and DOM storage before any page
 * loads.
 */
package me.mellerio.mellerio_app

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView
import camera.barcode.CallbackRunnable

/**
 * The web view that the native core drives; its id tells the core which view a message came from.
 */
@SuppressLint("SetJavaScriptEnabled")
class RustWebView(context: Context) : WebView(context) {
    init {
        id = View.generateViewId()
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    /**
     * Runs the script on the UI thread; its result goes back to the native core under the same id.
     */
    fun evalScript(id: Int, script: String) {
        // post queues the runnable on the view's UI handler, so callers on any thread may use
        // evalScript, and scripts run in the order they were posted.
        post(CallbackRunnable(this, id, script, 4))
    }
}
