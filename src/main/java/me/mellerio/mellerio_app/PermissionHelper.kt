/*
 * Reports whether all given permissions are granted; an empty array yields true.
 */
package me.mellerio.mellerio_app

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionHelper {
    @JvmStatic
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean =
        permissions.all {
            // Context must be non-null unless permissions is empty.
            ContextCompat.checkSelfPermission(context!!, it) == PackageManager.PERMISSION_GRANTED
        }
}
