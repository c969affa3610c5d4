/*
 * Holds the floating action button's shared sizes and the app theme, which uses Material 3's
 * default light or dark colors.
 */
package ru.ixnevik.aiostore.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

val fabSize = 56.dp
val fabPadding = 16.dp
val fabElevation = 6.dp
val fabShape = RoundedCornerShape(16.dp)

/**
 * Light or dark after the system setting, which the theme switch changes through AppCompatDelegate.
 */
@Composable
fun AioTheme(content: @Composable () -> Unit) {
    // Uses the stock color schemes, so the colors follow only light or dark mode.
    val colors = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()
    MaterialTheme(colorScheme = colors) {
        // The Surface paints the scheme's background behind all content.
        Surface(color = colors.background, content = content)
    }
}
