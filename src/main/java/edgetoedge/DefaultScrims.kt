/*
 * Alpha comes first in Color.argb: a nearly opaque white for light mode and a half-transparent
 * dark grey for dark mode.
 */
package edgetoedge

import android.graphics.Color

/**
 * The default scrims of the navigation bar in light and in dark mode.
 */
object DefaultScrims {
    @JvmField
    val LIGHT: Int = Color.argb(0xe6, 0xff, 0xff, 0xff)

    @JvmField
    val DARK: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
}
