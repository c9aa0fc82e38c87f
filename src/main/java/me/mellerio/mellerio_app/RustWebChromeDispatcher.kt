/*
 * Routes a single activity-result callback to the WebChrome client's listeners by kind: kind 0
 * treats the value as a permission grant map, and any other kind forwards it as an ActivityResult.
 */
package me.mellerio.mellerio_app

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class RustWebChromeDispatcher(private val client: RustWebChromeClient, private val kind: Int) : ActivityResultCallback<Any> {
  override fun onActivityResult(value: Any) {
    when (kind) {
      // permission request result
      0 -> {
        @Suppress("UNCHECKED_CAST")
        val grants = value as Map<String, Boolean>
        if (client.permissionListener != null) {
          // The permission counts as granted only when every entry is true, so an empty map
          // reports granted. If no listener is set, the result is dropped.
          var granted = true
          for (result in grants.entries) {
            if (!result.value) {
              granted = false
            }
          }
          client.permissionListener!!.onPermissionSelect(granted)
        }
      }
      // activity result
      else -> {
        client.activityListener?.onActivityResult(value as ActivityResult)
      }
    }
  }
}
