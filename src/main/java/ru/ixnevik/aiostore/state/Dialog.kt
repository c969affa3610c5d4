/*
 * Holds a dialog's texts and the callbacks run on confirm or dismiss.
 */
package ru.ixnevik.aiostore.state

data class Dialog(
    val title: String,
    val text: String,
    val confirmButton: String,
    val dismissButton: String? = null,
    val confirmAction: (() -> Unit),
    val dismissAction: (() -> Unit) = {},
)
