// Stand-in for the Tauri runtime's plugin base class (the runtime is not rebuilt here): trigger
// hands an event to the listeners that the web UI registered for it.
package app.tauri.plugin

import android.app.Activity

abstract class Plugin(activity: Activity) {
    private val listeners = HashMap<String, MutableList<(JSObject) -> Unit>>()

    fun addListener(event: String, listener: (JSObject) -> Unit) {
        synchronized(listeners) { listeners.getOrPut(event) { ArrayList() }.add(listener) }
    }

    fun trigger(event: String, data: JSObject) {
        synchronized(listeners) { listeners[event]?.toList() }?.forEach { it(data) }
    }
}
