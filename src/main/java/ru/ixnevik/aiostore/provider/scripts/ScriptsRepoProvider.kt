/*
 * Fetches a script repository's files over HTTP: the index of scripts, each script's text, its
 * changelog and a screenshot. Every call reads the repository base URL from settings at that
 * moment, builds the file URL from it and runs on the IO dispatcher. Dependencies are injected
 * lazily through Koin, so Koin must be started before any method runs.
 */
package ru.ixnevik.aiostore.provider.scripts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.ixnevik.aiostore.Settings
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.provider.getTextFile
import java.net.URL

class ScriptsRepoProvider : KoinComponent {
    companion object {
        private const val REPO_INDEX = "aiorepo.index"
        private const val SUFFIX = ".lua"
    }

    private val settings: Settings by inject()
    private val okHttpClient: OkHttpClient by inject()
    private val context: Context by inject()
    /**
     * ignoreUnknownKeys lets index entries carry fields that Script lacks without failing to
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun getIndex(): List<Script> = withContext(Dispatchers.IO) {
        // The index has a fixed name under the base URL, so base "X" gives "X/aiorepo.index".
        val indexUrl = "${settings.repoUrl.first()}/$REPO_INDEX"
        val fileContent = okHttpClient.getTextFile(indexUrl)
        // Every entry is tagged with the repository host and marked as coming from the repository
        json.decodeFromString<List<Script>>(fileContent).map { it.copy(repo = URL(indexUrl).host, isRemote = true) }
    }

    suspend fun getScript(scriptFileName: String): String = withContext(Dispatchers.IO) {
        val scriptUrl = "${settings.repoUrl.first()}/$scriptFileName"

        okHttpClient.getTextFile(scriptUrl)
    }

    suspend fun getChangelog(scriptFileName: String): String =  withContext(Dispatchers.IO) {
        // Swaps a trailing ".lua" for ".changelog", so "foo.lua" becomes "foo.changelog"; names
        // without ".lua" just get ".changelog" appended.
        val changelogUrl = "${settings.repoUrl.first()}/${scriptFileName.removeSuffix(SUFFIX)}.changelog"
        okHttpClient.getTextFile(changelogUrl)
    }

    suspend fun getScreenshot(scriptFileName: String): Bitmap = withContext(Dispatchers.IO) {
        val imageLoader = ImageLoader(context)
        // The screenshot shares the script's base name with a ".webp" extension; disabling
        // hardware bitmaps keeps the returned Bitmap's pixels directly readable.
        val request = ImageRequest.Builder(context)
            .data("${settings.repoUrl.first()}/${scriptFileName.removeSuffix(SUFFIX)}.webp")
            .allowHardware(false)
            .build()

        (imageLoader.execute(request) as SuccessResult).drawable.let { (it as BitmapDrawable).bitmap }
    }
}
