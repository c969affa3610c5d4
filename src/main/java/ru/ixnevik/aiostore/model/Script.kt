/*
 * Describes one script entry that is read from serialized data, where every field except file has
 * a default when absent. The computed properties derive display and behaviour values from the
 * stored strings: type drives the icon and label through the two private helpers below, which send
 * any unlisted type to their else branch. additionalInfo is excluded from serialization and is
 * volatile, so a value written by one thread is seen by others.
 */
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

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Script(
    val file: String,
    val name: String = "",
    val description: String = "",
    val author: String = "",
    val version: String = "",
    val lang: String = "en",
    val type: String = "widget",
    val prefix: String = "",
    private val root: String = "false",
    val repo: String = "",
    val isInstalled: Boolean = false,
    val isEnabled: Boolean = false,
    val isExternal: Boolean = false,
    val isRemote: Boolean = false,
    val isOutdated: Boolean = false,
    // Not serialized; filled in at runtime
    @Transient
    @Volatile
    var additionalInfo: ScriptAdditionalInfo? = null

) {
    val prettyName get() = if (name.isEmpty()) file else name
    /**
     * Only the exact string "true" enables root, so "True" or "1" read as false.
     */
    val needsRoot get() = root == "true"
    fun isSearch() = type == "search"
    fun isWidget() = type == "widget"
    fun isDrawer() = type == "drawer"
    fun isModule() = type == "module"
    /**
     * For example, repo "main" and file "a.lua" give "main:a.lua", while an empty repo gives just
     * "a.lua".
     */
    val internalFileName get() = if (repo.isEmpty()) file else "${repo}:$file"
    /**
     * Matches "zzz-test" anywhere in the file name, not only as a prefix.
     */
    val isTestScript get() = file.contains("zzz-test")
    val typeIcon: ImageVector get() = getTypeIcon(type)
    val typeLabel: String get() =  getTypeString(type)
}

private fun getTypeIcon(type: String): ImageVector =
    when (type) {
        "module" -> Icons.Outlined.AccountTree
        "drawer" -> Icons.Outlined.Menu
        "search" -> Icons.Outlined.Search
        "widget" -> Icons.Outlined.Widgets
        else -> Icons.Outlined.QuestionMark
    }

/**
 * The label is looked up through App.context on every access rather than being cached.
 */
private fun getTypeString(type: String): String =
    when (type) {
        "module" -> App.context.getString(R.string.module)
        "drawer" -> App.context.getString(R.string.drawer)
        "search" -> App.context.getString(R.string.search)
        "widget" -> App.context.getString(R.string.widget)
        else -> "FIXME"
    }
