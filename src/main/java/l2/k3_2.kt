package l2

import android.view.View
import android.view.Window
import b.D_2

/**
 * Styles the system bars of one SDK level, as androidx's EdgeToEdge does.
 */
interface k3_2 {
    /**
     * Sets the window's display-cutout mode.
     */
    fun a(window: Window)

    /**
     * Lays the content out behind the bars and styles the status and navigation bars, each dark
     * or light as given.
     */
    fun b(
        statusBarStyle: D_2,
        navigationBarStyle: D_2,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    )
}
