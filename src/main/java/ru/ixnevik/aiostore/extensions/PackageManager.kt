/*
 * Reports whether a package is installed, treating a NameNotFoundException from getPackageInfo as
 * not installed.
 */
package ru.ixnevik.aiostore.extensions

import android.content.pm.PackageManager

fun PackageManager.isPackageInstalled(packageName: String): Boolean {
    return try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
