/*
 * Unchecked exception that carries a Fragment alongside its message.
 */
package app.fragment

import ui.Fragment

class FragmentStateException(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
