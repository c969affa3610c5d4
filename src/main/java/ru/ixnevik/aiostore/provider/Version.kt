/*
 * Checks that the launcher package is installed with at least a given version, and throws
 * IncompatibleProviderException otherwise. The lookup runs on the IO dispatcher. Success sets a
 * volatile flag so later calls return at once, while a failure leaves it unset, so the next call
 * checks again.
 */
package ru.ixnevik.aiostore.provider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.ixnevik.aiostore.base.App

const val PKG = "ru.ixnevik.aiolauncher"

@Volatile
private var checked = false

suspend fun checkProvider(minVersion: String) {
    if (checked) return
    withContext(Dispatchers.IO) {
        val info = try {
            App.context.packageManager.getPackageInfo(PKG, 0)
        } catch (e: Throwable) {
            null
        } ?: throw IncompatibleProviderException("Profiles provider ru.ixnevik.aiolauncher not found")
    
        // A missing versionName counts as "0", which fails any minimum that has a nonzero part.
        val versionName = info.versionName ?: "0"
        if (compareVersions(versionName, minVersion) < 0) {
            // не совместимо
            throw IncompatibleProviderException("Required AIO Launcher version ≥ $minVersion")
        }
        
        checked = true
    }
}

/**
 * Compares dot-separated leading-digit parts and pads the shorter list with zeros: "4.1" vs
 * "4.1.0" gives 0, and "4.10" vs "4.9" gives 10 - 9 = 1.
 */
private fun compareVersions(v1: String, v2: String): Int {
    fun parseParts(s: String): List<Int> =
        s.split('.').map { p ->
            // берём только ведущие цифры (x → 0)
            p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    val a = parseParts(v1)
    val b = parseParts(v2)
    val n = maxOf(a.size, b.size)
    for (i in 0 until n) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x - y
    }
    return 0
}
