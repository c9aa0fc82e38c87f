/*
 * Settles a pending WebView JavaScript dialog when one of its buttons is clicked: kinds 0 and 2
 * confirm the result, kind 1 cancels it, and any other kind casts it to a prompt result and
 * cancels it, each after dismissing the dialog.
 */
package me.mellerio.mellerio_app

import android.content.DialogInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult

class DialogButtonListener(val result: JsResult, private val kind: Int) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
    when (kind) {
      2 -> {
        dialog.dismiss()
        result.confirm()
      }
      1 -> {
        dialog.dismiss()
        result.cancel()
      }
      0 -> {
        dialog.dismiss()
        result.confirm()
      }
      else -> {
        dialog.dismiss()
        (result as JsPromptResult).cancel()
      }
    }
  }
}
