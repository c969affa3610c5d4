/*
 * Reads and changes scripts held by another app's content provider, with every call made through
 * the ContentResolver on the IO dispatcher. getAll turns each provider row into a Script and
 * returns them sorted. install, remove and toggle each send a ContentValues keyed by "fileName" to
 * an action-specific URI on ScriptsContract. None of these calls depend on one another or on any
 * order.
 */
package ru.ixnevik.aiostore.provider.scripts

import android.content.Context
import android.database.Cursor
import androidx.core.content.contentValuesOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ixnevik.aiolauncher.provider.ScriptsContract
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.provider.parseFileName

class ScriptsAppProvider(private val context: Context) {
    /**
     * Queries with no projection, selection or sort order, so every column and row the provider
     * offers is read.
     */
    suspend fun getAll(): List<Script> = withContext(Dispatchers.IO) {
        val scripts = mutableListOf<Script>()

        val cursor = context.contentResolver.query(
            ScriptsContract.QUERY_URI,
            null,
            null,
            null,
            null
        )

        // A null cursor skips the loop and yields an empty list, and use closes the cursor even if
        // a row throws.
        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    // The stored file name carries both a file part and a repo part, which
                    // parseFileName returns separately.
                    val fileNameWithRepo = parseFileName(c.getStringFromColumn("fileName"))
                    val fileName = fileNameWithRepo.file
                    val repoName = fileNameWithRepo.repo

                    val label = c.getStringFromColumn("label")
                    val description = c.getStringFromColumn("description")
                    val author = c.getStringFromColumn("author")
                    val version = c.getStringFromColumn("version")
                    val lang = c.getStringFromColumn("lang")
                    val type = c.getStringFromColumn("type")
                    // Flags arrive as strings and only an exact "true" counts, so "TRUE", "1",
                    // null or a missing column all give false.
                    val isEnabled = c.getStringFromColumn("isEnabled") == "true"
                    val isExternal = c.getStringFromColumn("isExternal") == "true"
                    val prefix = c.getStringFromColumn("prefix")

                    // Every row from this query is marked installed.
                    scripts.add(
                        Script(
                            file = fileName,
                            name = label,
                            description = description,
                            author = author,
                            version = version,
                            lang = lang,
                            type = type,
                            prefix = prefix,
                            isInstalled = true,
                            isEnabled = isEnabled,
                            isExternal = isExternal,
                            repo = repoName
                        )
                    )
                } while (c.moveToNext())
            }
        }

        // Returns a new list ordered by prettyName.
        scripts.sortedBy { it.prettyName }
    }

    suspend fun install(script: Script, text: String) {
        install(script.internalFileName, text)
    }

    /**
     * Returns the Uri from insert, which may be null.
     */
    suspend fun install(name: String, text: String) = withContext(Dispatchers.IO) {
        val values = contentValuesOf(
            "fileName" to name,
            "text" to text
        )

        context.contentResolver.insert(ScriptsContract.INSTALL_URI, values)
    }

    suspend fun remove(script: Script) = withContext(Dispatchers.IO) {
        val values = contentValuesOf("fileName" to script.internalFileName)
        // Removal is requested through insert on REMOVE_URI rather than through delete.
        context.contentResolver.insert(ScriptsContract.REMOVE_URI, values)
    }

    suspend fun toggle(script: Script, enable: Boolean) = withContext(Dispatchers.IO) {
        val values = contentValuesOf(
            "fileName" to script.internalFileName,
            "enable" to enable
        )
        context.contentResolver.insert(ScriptsContract.ENABLE_URI, values)
    }

    // Missing columns and null values yield an empty string
    private fun Cursor.getStringFromColumn(columnName: String): String {
        val index = getColumnIndex(columnName)
        return if (index < 0) "" else getString(index) ?: ""
    }
}
