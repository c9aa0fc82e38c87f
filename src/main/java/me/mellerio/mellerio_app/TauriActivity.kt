/*
 * Builds the web view in onCreate, before the activity starts, so RustWebChromeClient can still
 * register its launchers; the bridge is added before setContentView and before any page load.
 */
package me.mellerio.mellerio_app

import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Shows the web UI: a RustWebView with its clients and the Ipc bridge, which the page reaches as
 * window.ipc.
 */
abstract class TauriActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = RustWebView(this)
        val webViewClient = RustWebViewClient()
        webView.webViewClient = webViewClient
        webView.webChromeClient = RustWebChromeClient(this)
        webView.addJavascriptInterface(Ipc(webView, webViewClient), "ipc")
        setContentView(webView)
    }
}
