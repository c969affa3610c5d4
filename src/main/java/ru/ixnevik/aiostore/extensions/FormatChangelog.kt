/*
 * Cuts changelog text to 400 characters, drops blank lines and keeps at most ten lines.
 */
package ru.ixnevik.aiostore.extensions

fun String.formatChangeLog(): String {
    val trimmed = if (this.length > 400) this.take(400) + "…" else this
    val lines = trimmed.split("\n").filter { it.isNotBlank() }
    return if (lines.size > 10) (lines.take(10) + "…").joinToString("\n") else lines.joinToString("\n")
}
