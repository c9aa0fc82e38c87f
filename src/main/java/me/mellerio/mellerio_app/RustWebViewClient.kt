/*
 * Records the URL of each page start; the field is volatile, so threads other than the UI thread
 * read the latest value.
 */
package me.mellerio.mellerio_app

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
    /**
     * The URL of the page now loading; null before the first load.
     */
    @Volatile
    var currentUrl: String? = null

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        currentUrl = url
        super.onPageStarted(view, url, favicon)
    }
}
