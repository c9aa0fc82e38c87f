/*
 * Relays non-null JavaScript messages to Rust, tagged with the webview id and current URL.
 */
package me.mellerio.mellerio_app

import android.webkit.JavascriptInterface

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    if (message != null) {
      Rust.ipc(webView.id, webViewClient.currentUrl, message)
    }
  }
}
