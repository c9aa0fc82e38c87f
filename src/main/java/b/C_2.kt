package b

import android.content.res.Configuration
import android.content.res.Resources

object C_2 {
    /**
     * The dark-mode detector: true when the configuration's night mode is on.
     */
    @JvmField
    val U: (Resources) -> Boolean = {
        (it.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
