package ru.ixnevik.aiostore.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.QuestionMark
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.ui.graphics.vector.ImageVector

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.base.App

/**
 * Unknown type strings fall back to a question-mark icon instead of failing, so any type value can
 * be shown.
 */
private fun getTypeIcon(type: String): ImageVector =
    when (type) {
        "module" -> Icons.Outlined.AccountTree
        "drawer" -> Icons.Outlined.Menu
        "search" -> Icons.Outlined.Search
        "widget" -> Icons.Outlined.Widgets
        else -> Icons.Outlined.QuestionMark
    }

/**
 * Labels come from string resources through the application context, so they follow the device
 * locale; unknown types get no resource.
 */
private fun getTypeString(type: String): String =
    when (type) {
        "module" -> App.context.getString(R.string.module)
        "drawer" -> App.context.getString(R.string.drawer)
        "search" -> App.context.getString(R.string.search)
        "widget" -> App.context.getString(R.string.widget)
        else -> "FIXME"
    }
