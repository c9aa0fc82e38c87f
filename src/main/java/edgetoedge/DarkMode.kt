/*
 * Masks uiMode down to its night bits, so only UI_MODE_NIGHT_YES counts as dark; NIGHT_NO and
 * undefined both give false.
 */
package edgetoedge

import android.content.res.Configuration
import android.content.res.Resources

object DarkMode {
    /**
     * The dark-mode detector: true when the configuration's night mode is on.
     */
    @JvmField
    val DETECTOR: (Resources) -> Boolean = {
        (it.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
