/*
 * scrim picks a color by the caller's isDark; detectDarkMode is kept on the style and is not
 * consulted here.
 */
package edgetoedge

import android.content.res.Resources

/**
 * A bar style: the scrim drawn behind the bar in light and in dark mode.
 */
class BarStyle(val lightScrim: Int, val darkScrim: Int, val detectDarkMode: (Resources) -> Boolean) {
    fun scrim(isDark: Boolean): Int = if (isDark) darkScrim else lightScrim
}
