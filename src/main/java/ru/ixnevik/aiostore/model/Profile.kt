/*
 * Holds one profile's serializable metadata and state flags, with a volatile, unserialized slot
 * for extra data.
 */
package ru.ixnevik.aiostore.model

import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable data class Profile(
    val file: String,
    val name: String,
    val description: String,
    val author: String,
    val version: String,
    val repo: String = "",
    val isInstalled: Boolean = false,
    val isEnabled: Boolean = false,
    val isExternal: Boolean = false,
    val isRemote: Boolean = false,
    val isOutdated: Boolean = false,
    // Kept in memory only, not serialized
    @Transient @Volatile var additionalInfo: ProfileAdditionalInfo? = null
) {
    /**
     * Uppercases the first letter of name by the default locale; an empty name falls back to file.
     */
    val prettyName get() = name.capitalize(Locale.getDefault()).ifEmpty { file }
}
