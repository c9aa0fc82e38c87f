/*
 * Does nothing without a live MainActivity or when that activity was not woken silently; the flag
 * is cleared first, so a second run leaves the task where it is.
 */
package app.notify

import me.mellerio.mellerio_app.MainActivity

/**
 * Runs on the UI thread; kind 1, the only one, ends a silent wake: the live MainActivity that was
 * woken silently clears its flag and sends the app's task to the back.
 */
class SilentWakeFinisher(val kind: Int) : Runnable {
    override fun run() {
        val activity = MainActivity.instance ?: return
        if (!activity.silentWake) return
        activity.silentWake = false
        activity.moveTaskToBack(true)
    }
}
