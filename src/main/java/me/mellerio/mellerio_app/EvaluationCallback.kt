/*
 * The id captured at construction pairs the result with its script; a null value is passed on
 * unchanged.
 */
package me.mellerio.mellerio_app

import android.webkit.ValueCallback

/**
 * Hands the result of the script with the given id back to the native core.
 */
class EvaluationCallback(val webView: RustWebView, val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Rust.onEval(id, value)
    }
}
