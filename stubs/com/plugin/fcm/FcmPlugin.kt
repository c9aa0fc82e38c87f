// Stand-in for the FCM Tauri plugin, which is not served: the runtime creates it when it loads
// the plugin, and getInstance returns the loaded one.
package com.plugin.fcm

import android.app.Activity
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Plugin

@TauriPlugin
class FcmPlugin(activity: Activity) : Plugin(activity) {
    init {
        current = this
    }

    companion object {
        @Volatile
        var current: FcmPlugin? = null

        @JvmStatic
        fun getInstance(): FcmPlugin? = current
    }
}
