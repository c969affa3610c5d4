/*
 * Manages scripts by combining the installed list from ScriptsAppProvider with the remote index
 * from ScriptsRepoProvider, both injected through Koin. Remote entries are marked installed,
 * enabled or outdated by matching them to local ones, and the update check reduces that merged
 * list to one flag. Installing either downloads a script's source from the repo or reads a
 * user-picked .lua file through Saf.
 */
package ru.ixnevik.aiostore.provider.scripts

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.ixnevik.aiostore.functions.isVersionNewer
import ru.ixnevik.aiostore.lib.Saf
import ru.ixnevik.aiostore.model.Script

class ScriptsRepoHelper(private val context: Context): KoinComponent {
    private val appProvider: ScriptsAppProvider by inject()
    private val repoProvider: ScriptsRepoProvider by inject()

    suspend fun getScriptsFromApp(): List<Script> {
        return appProvider.getAll()
    }

    suspend fun getScriptsFromRemoteRepo(): List<Script> {
        val extScripts = repoProvider.getIndex()
        val intScripts = getScriptsFromApp()

        // Test scripts are dropped, and each remaining remote entry is matched to a local one by
        // both file and repo. With no match, all three flags come out false.
        return extScripts.filter { !it.isTestScript }.map { extScript ->
            val intScript = intScripts.firstOrNull { it.file == extScript.file && it.repo == extScript.repo }
            extScript.copy(
                isInstalled = intScript != null,
                isEnabled = intScript?.isEnabled ?: false,
                isOutdated = (intScript != null && isOutdated(extScript.version, intScript.version))
            )
        }
    }

    suspend fun checkForUpdates(): Boolean {
        // True if any installed script's remote version is newer. Each call fetches the full
        // remote index again.
        return getScriptsFromRemoteRepo().any { it.isOutdated }
    }

    suspend fun install(script: Script) {
        appProvider.install(script, repoProvider.getScript(script.file))
    }

    suspend fun install(uri: Uri) {
        val saf = Saf(context)
        val inputStream = saf.getInputStream(uri) ?: throw(Exception("Can't read file"))
        // If the name is missing, the already opened stream is closed before the exception
        // propagates.
        val fileName = saf.getFileName(uri) ?: throw(Exception("Can't get file name").also { inputStream.close() })
        // The name check runs after the stream is opened, so a non-lua file closes its stream
        // before being rejected.
        val scriptSource = if (!fileName.endsWith(".lua")) {
            throw(Exception("Not a lua script").also { inputStream.close() })
        } else {
            inputStream.bufferedReader().use { it.readText() }
        }

        appProvider.install(fileName, scriptSource)
    }

    suspend fun remove(script: Script) {
        // The script is disabled before it is removed.
        appProvider.toggle(script, false)
        appProvider.remove(script)
    }

    suspend fun toggle(script: Script, state: Boolean) {
        appProvider.toggle(script, state)
    }

    suspend fun getChangelog(scriptFileName: String): String {
        return repoProvider.getChangelog(scriptFileName)
    }

    suspend fun getScreenshot(scriptFileName: String): Bitmap {
        return repoProvider.getScreenshot(scriptFileName)
    }

    // Unparsable versions are treated as not outdated
    private fun isOutdated(extScriptVersion: String, intScriptVersion: String): Boolean {
        try {
            return isVersionNewer(extScriptVersion, intScriptVersion)
        } catch (e: Exception) {
            return false
        }
    }
}
