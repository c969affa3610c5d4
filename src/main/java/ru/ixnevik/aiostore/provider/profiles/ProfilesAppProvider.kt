/*
 * Wraps a profiles content provider in suspend calls that run on the IO dispatcher. Every public
 * method first calls checkProvider with MIN_AIO_VERSION. After that, getAll queries the contract's
 * query URI, and the other methods send an insert to one of the contract's action URIs with
 * content values. getAll turns every cursor row into a Profile marked installed and returns the
 * list sorted by prettyName. The action methods return the Uri the resolver's insert gives back,
 * or nothing at all. Apart from the context, no state is kept between calls.
 */
package ru.ixnevik.aiostore.provider.profiles

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.core.content.contentValuesOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixnevik.aiolauncher.provider.ProfilesContract
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.provider.checkProvider
import ru.ixnevik.aiostore.provider.parseFileName

class ProfilesAppProvider(
    private val context: Context,
) {
    companion object {
        /**
         * Passed to checkProvider by every public method before the resolver is touched.
         */
        const val MIN_AIO_VERSION = "5.7.4"
    }

    suspend fun getAll(): List<Profile> = withContext(Dispatchers.IO) {
        checkProvider(MIN_AIO_VERSION)

        val list = mutableListOf<Profile>()

        // If query returns null the block is skipped and an empty list is returned; use closes the
        // cursor afterwards.
        context.contentResolver.query(ProfilesContract.QUERY_URI, null, null, null, null)?.use { cursor ->
            with(cursor) {
                if (moveToFirst()) {
                    do {
                        // The fileName column is split by parseFileName into the file and repo
                        // that the Profile stores separately.
                        val file = parseFileName(getStringFromColumn(cursor, "fileName"))
                        val fileName = file.file
                        val repo = file.repo
                        val name = getStringFromColumn(cursor, "label")
                        val description = getStringFromColumn(cursor, "description")
                        val author = getStringFromColumn(cursor, "author")
                        val version = getStringFromColumn(cursor, "version")
                        // Only the exact string "true" counts as enabled, so any other value,
                        // including "" from a missing column, reads as disabled.
                        val isEnabled =
                            getStringFromColumn(cursor, "isEnabled") == "true"

                        // Rows come from the provider's own list, so each is marked installed.
                        list += Profile(
                            file = fileName,
                            name = name,
                            description = description,
                            author = author,
                            version = version,
                            repo = repo,
                            isInstalled = true,
                            isEnabled = isEnabled,
                        )
                    } while (moveToNext())
                }
            }
        }
        // Returns a new list; sortedBy is stable, so profiles with equal prettyName keep cursor
        // order.
        list.sortedBy { it.prettyName }
    }

    /**
     * The Uri from the delegate is dropped, and checkProvider runs twice, once here and once
     * inside the delegate.
     */
    suspend fun install(profile: Profile, zipByteArray: ByteArray) {
        checkProvider(MIN_AIO_VERSION)

        install(profile.file, zipByteArray)
    }

    /**
     * The name is sent under the fileName key together with the raw zip bytes as contents.
     */
    suspend fun install(
        name: String,
        zipByteArray: ByteArray,
    ): Uri? = withContext(Dispatchers.IO) {
        checkProvider(MIN_AIO_VERSION)

        context.contentResolver.insert(
            ProfilesContract.INSTALL_URI,
            contentValuesOf("fileName" to name, "contents" to zipByteArray),
        )
    }

    /**
     * The profile is identified to the provider by its name sent as label, not by its file.
     */
    suspend fun remove(profile: Profile): Uri? = withContext(Dispatchers.IO) {
        checkProvider(MIN_AIO_VERSION)

        context.contentResolver.insert(
            ProfilesContract.REMOVE_URI,
            contentValuesOf("label" to profile.name),
        )
    }

    suspend fun dump(label: String, description: String): Uri? = withContext(Dispatchers.IO) {
        checkProvider(MIN_AIO_VERSION)

        context.contentResolver.insert(
            ProfilesContract.DUMP_URI,
            contentValuesOf("label" to label, "description" to description),
        )
    }

    /**
     * enable is stored as a Boolean content value next to the same label key used by remove.
     */
    suspend fun toggle(profile: Profile, enable: Boolean): Uri? = withContext(Dispatchers.IO) {
        checkProvider(MIN_AIO_VERSION)

        context.contentResolver.insert(
            ProfilesContract.ENABLE_URI,
            contentValuesOf("label" to profile.name, "enable" to enable),
        )
    }

    /**
     * Reads by column name, so the provider's column order does not matter.
     */
    private fun getStringFromColumn(cursor: Cursor, columnName: String): String {
        val index = cursor.getColumnIndex(columnName)
        // A missing column or a null value yields an empty string rather than failing, so every
        // field read in getAll degrades to "" on a provider that lacks it.
        if (index < 0) return ""
        return cursor.getString(index) ?: ""
    }
}
