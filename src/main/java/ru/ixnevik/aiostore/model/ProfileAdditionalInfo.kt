/*
 * Holds a profile's changelog text and screenshot bitmaps, both empty by default.
 */
package ru.ixnevik.aiostore.model

import android.graphics.Bitmap

data class ProfileAdditionalInfo(
    val changelog: String = "",
    val screenshots: List<Bitmap> = listOf()
)
