/*
 * Each controller calls its parent's setUp first and then overrides part of the result, so a newer
 * SDK's controller keeps the older steps and replaces only what its level changes. The cutout mode
 * follows the same chain: unchanged below 28, short edges on 28 and 29, and always from 30.
 */
package edgetoedge

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat

/**
 * Below SDK 26: the navigation bar cannot show dark icons, so it always takes the dark scrim.
 */
open class BaseBarController : BarController {
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {}

    override fun setUp(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        // Lets the content draw behind both bars, under the bar colors that are set next.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.scrim(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.darkScrim
        // A light appearance, with dark icons, is set whenever the status bar is not dark.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !statusBarIsDark
    }
}

/**
 * SDK 26 and 27: the navigation bar follows dark mode too.
 */
open class BarControllerApi26 : BaseBarController() {
    override fun setUp(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        super.setUp(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark)
        // Overwrites the dark scrim that the parent set; for example, navigationBarIsDark false
        // now gives lightScrim and a light-appearance navigation bar.
        window.navigationBarColor = navigationBarStyle.scrim(navigationBarIsDark)
        WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !navigationBarIsDark
    }
}

/**
 * SDK 28: content may also extend into the short edges' display cutout.
 */
open class BarControllerApi28 : BarControllerApi26() {
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        // Assigning attributes back, instead of only changing the returned object, is what makes
        // the window apply the new params.
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/**
 * SDK 29: the system adds no contrast scrim of its own; the navigation bar keeps it only when
 * its style has no scrim.
 */
open class BarControllerApi29 : BarControllerApi28() {
    override fun setUp(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean,
    ) {
        super.setUp(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark)
        window.isStatusBarContrastEnforced = false
        // A zero scrim, which is fully transparent, lets the system enforce contrast; any other
        // scrim turns enforcement off.
        window.isNavigationBarContrastEnforced = navigationBarStyle.scrim(navigationBarIsDark) == 0
    }
}

/**
 * SDK 30 and up: content extends into every display cutout.
 */
class BarControllerApi30 : BarControllerApi29() {
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        }
    }
}
