package me.mellerio.mellerio_app

import android.content.Context
import android.content.pm.PackageManager
import i0.e

object PermissionHelper {
    @JvmStatic
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean =
        permissions.all {
            // An empty permissions array yields true; a null context throws.
            e.a(context!!, it) == PackageManager.PERMISSION_GRANTED
        }
}
