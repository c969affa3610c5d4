// Stand-in for AIO Launcher (package ru.ixnevik.aiolauncher), the host program whose content
// providers the app drives. Not a rebuild of the launcher: a package entry in Robolectric's package
// manager and two providers that keep the installed scripts and profiles in memory, answering the
// calls of ScriptsAppProvider and ProfilesAppProvider by the contracts in ru.ixnevik.aiolauncher.provider.
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.ixnevik.aiolauncher.provider.ProfilesContract
import ru.ixnevik.aiolauncher.provider.ScriptsContract

object Launcher {
    const val PACKAGE = "ru.ixnevik.aiolauncher"
    const val VERSION = "5.8.0"

    lateinit var scripts: ScriptsProvider
    lateinit var profiles: ProfilesProvider

    /**
     * Installs the launcher with a few scripts (one built in, two from the repository at [repoHost],
     * one of them older than the repository's copy, one the user's own) and one repository profile.
     */
    fun install(context: Context, repoHost: String, versionName: String = VERSION) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            this.versionName = versionName
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        scripts = Robolectric.setupContentProvider(ScriptsProvider::class.java, ScriptsContract.AUTHORITY)
        profiles = Robolectric.setupContentProvider(ProfilesProvider::class.java, ProfilesContract.AUTHORITY)
        scripts.put("calendar.lua", luaScript("Calendar", "Events of the coming days", "2.0"), enabled = true, external = false)
        scripts.put("$repoHost:weather.lua", luaScript("Weather", "Forecast for today", "1.0"), enabled = true, external = true)
        scripts.put("$repoHost:google-search.lua", luaScript("Google search", "Search the web", "1.0", "search"), enabled = false, external = true)
        scripts.put("notes.lua", luaScript("Notes", "Short notes on the desktop", "1.0"), enabled = false, external = true)
        profiles.put("$repoHost:dark.zip", mapOf("label" to "Dark", "description" to "Black background, blue accents",
            "author" to "Repo Team", "version" to "1.0"), enabled = true)
    }

    private fun luaScript(name: String, description: String, version: String, type: String = "widget") =
        "-- name = \"$name\"\n-- description = \"$description\"\n-- version = \"$version\"\n-- type = \"$type\"\n"
}

/** Rows in memory keyed by file name, each a map of the contract's columns; one a row lacks reads as null. */
abstract class MemoryProvider(private val columns: Array<String>) : ContentProvider() {
    val rows = linkedMapOf<String, MutableMap<String, String>>()

    /** The actions asked for, in order, as "action key", the key being the file name or the label. */
    val calls = mutableListOf<String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(columns).apply { rows.values.forEach { row -> addRow(columns.map { row[it] }) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: return null
        calls += "${uri.lastPathSegment} ${v.getAsString("fileName") ?: v.getAsString("label")}"
        return if (act(uri.lastPathSegment, v)) uri else null
    }

    /** Carries out the action that the URI's last segment names. */
    abstract fun act(action: String?, values: ContentValues): Boolean

    fun find(column: String, value: String?) = rows.entries.firstOrNull { it.value[column] == value }?.key

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

class ScriptsProvider : MemoryProvider(arrayOf("fileName", "label", "description", "author", "version",
    "lang", "type", "prefix", "isEnabled", "isExternal")) {

    /** A script's columns come from its header comments, lines like `-- name = "Clock"`. */
    fun put(fileName: String, text: String, enabled: Boolean, external: Boolean) {
        val header = Regex("""^--\s*(\w+)\s*=\s*"(.*)"\s*$""", RegexOption.MULTILINE)
            .findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
        rows[fileName] = mutableMapOf("fileName" to fileName, "label" to (header["name"] ?: ""),
            "description" to (header["description"] ?: ""), "author" to (header["author"] ?: ""),
            "version" to (header["version"] ?: ""), "lang" to (header["lang"] ?: "en"),
            "type" to (header["type"] ?: "widget"), "prefix" to (header["prefix"] ?: ""),
            "isEnabled" to enabled.toString(), "isExternal" to external.toString(), "text" to text)
    }

    override fun act(action: String?, values: ContentValues): Boolean {
        val fileName = values.getAsString(ScriptsContract.FILE_NAME)
        return when (action) {
            "install" -> {
                // An update keeps whether the script was enabled.
                put(fileName, values.getAsString(ScriptsContract.TEXT), rows[fileName]?.get("isEnabled") == "true", true)
                true
            }
            "enable" -> rows[fileName]?.put("isEnabled", values.getAsBoolean(ScriptsContract.ENABLE).toString()) != null
            "remove" -> rows.remove(fileName) != null
            else -> false
        }
    }
}

class ProfilesProvider : MemoryProvider(arrayOf("fileName", "label", "description", "author", "version", "isEnabled")) {

    fun put(fileName: String, fields: Map<String, String>, enabled: Boolean) {
        rows[fileName] = (fields + mapOf("fileName" to fileName, "isEnabled" to enabled.toString())).toMutableMap()
    }

    override fun act(action: String?, values: ContentValues): Boolean {
        val label = values.getAsString(ProfilesContract.LABEL)
        return when (action) {
            "install" -> {
                // The label and the other columns come from profile.json in the zip; a profile with
                // the same label is replaced.
                val json = ZipInputStream(values.getAsByteArray(ProfilesContract.CONTENTS).inputStream()).use { zip ->
                    generateSequence { zip.nextEntry }.firstOrNull { it.name == "profile.json" } ?: return false
                    JSONObject(zip.readBytes().decodeToString())
                }
                val fields = listOf("description", "author", "version").associateWith { json.optString(it) } +
                    ("label" to json.getString("name"))
                val old = find("label", fields["label"])?.let { rows.remove(it) }
                put(values.getAsString(ProfilesContract.FILE_NAME), fields, old?.get("isEnabled") == "true")
                true
            }
            "enable" -> {
                val key = find("label", label) ?: return false
                val enable = values.getAsBoolean(ProfilesContract.ENABLE)
                // One active profile at a time.
                if (enable) rows.values.forEach { it["isEnabled"] = "false" }
                rows[key]!!["isEnabled"] = enable.toString()
                true
            }
            "remove" -> find("label", label)?.let { rows.remove(it) } != null
            "dump" -> {
                put("$label.zip", mapOf("label" to label, "description" to values.getAsString(ProfilesContract.DESCRIPTION)), false)
                true
            }
            else -> false
        }
    }
}
