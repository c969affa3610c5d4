/*
 * Asks the package manager whether the launcher package named by PKG is installed.
 */
package ru.ixnevik.aiostore.functions

import android.content.Context
import ru.ixnevik.aiostore.extensions.isPackageInstalled
import ru.ixnevik.aiostore.provider.PKG

fun isLauncherInstalled(context: Context): Boolean = context.packageManager.isPackageInstalled(PKG)
