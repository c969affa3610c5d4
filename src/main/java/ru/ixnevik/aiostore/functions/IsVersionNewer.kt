/*
 * Compares dotted version strings, which may carry a -beta suffix, by turning each into four
 * integers and comparing them in order. The first field that differs decides the result, and equal
 * versions do not count as newer.
 */
package ru.ixnevik.aiostore.functions

import java.util.regex.Matcher
import java.util.regex.Pattern

fun isVersionNewer(testVersion: String, baseVersion: String): Boolean {
    getVersionNumbers(testVersion).forEachIndexed { index, v1 ->
        val v2 = getVersionNumbers(baseVersion)[index]
        if (v1 != v2) {
            return v1 > v2
        }
    }

    return false
}

private fun getVersionNumbers(ver: String): IntArray {
    val p = Pattern.compile("(\\d+)\\.(\\d+)\\.?(\\d+)?(-beta(\\d*))?")
    val m: Matcher = p.matcher(ver)

    if (!m.matches()) throw IllegalArgumentException("Malformed version")

    val major = m.group(1)!!.toInt()
    val minor = m.group(2)!!.toInt()
    val patch = if (m.group(3) != null) m.group(3)!!.toInt() else Int.MAX_VALUE

    // With no suffix, beta becomes MAX_VALUE, so a release ranks above its betas: 1.2 gives
    // [1,2,MAX,MAX] against [1,2,MAX,3] for 1.2-beta3.
    val beta: Int = if (m.group(4) == null) {
        Int.MAX_VALUE
    } else if (m.group(5)!!.isNotEmpty()) {
        m.group(5)!!.toInt()
    } else {
        1
    }

    return intArrayOf(major, minor, patch, beta)
}
