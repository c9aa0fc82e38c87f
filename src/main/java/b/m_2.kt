package b

import android.graphics.Color

/**
 * The default scrims of the navigation bar: a = light, b = dark.
 */
object m_2 {
    @JvmField
    val a: Int = Color.argb(0xe6, 0xff, 0xff, 0xff)

    @JvmField
    val b: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)
}
