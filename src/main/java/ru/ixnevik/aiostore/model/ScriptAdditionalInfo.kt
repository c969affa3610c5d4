/*
 * Holds a script's changelog text and an optional single screenshot bitmap.
 */
package ru.ixnevik.aiostore.model

import android.graphics.Bitmap

data class ScriptAdditionalInfo(
    val changelog: String = "",
    val screenshot: Bitmap? = null
)
