package edgetoedge

import android.view.View
import android.view.Window

/**
 * Styles the system bars of one SDK level, as androidx's EdgeToEdge does.
 */
interface BarController {
    /**
     * Sets the window's display-cutout mode.
     */
    fun adjustLayoutInDisplayCutoutMode(window: Window)

    /**
     * Lays the content out behind the bars and styles the status and navigation bars, each dark
     * or light as given.
     */
    fun setUp(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    )
}
