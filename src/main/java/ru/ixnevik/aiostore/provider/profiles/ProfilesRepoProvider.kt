/*
 * Downloads profile data from a configurable repository: the JSON profile index, a zipped
 * thumbnail bundle unpacked into the app cache, profile archives, changelogs and two screenshots
 * per profile. Every method reads the repository base URL from the settings flow when it is
 * called, so a changed URL applies to the next request. Each method switches to the IO dispatcher,
 * and the HTTP client, settings and context come from Koin injection. The methods share no mutable
 * state; only the Json instance is reused.
 */
package ru.ixnevik.aiostore.provider.profiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.ixnevik.aiostore.Settings
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.provider.getFile
import ru.ixnevik.aiostore.provider.getTextFile

class ProfilesRepoProvider : KoinComponent {
    private val settings: Settings by inject()
    private val okHttpClient: OkHttpClient by inject()

    private val context: Context by inject()

    /**
     * Unknown keys are ignored, so index entries carrying fields that Profile lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getIndex(): List<Profile> = withContext(Dispatchers.IO) {
        // first() takes the current value of the repoUrl flow and suspends until one is available.
        val indexUrl = "${settings.repoUrl.first()}/$REPO_INDEX"
        okHttpClient.getTextFile(indexUrl)
            .let { json.decodeFromString<List<Profile>>(it) }
            .map {
                // Every entry from the repo index is marked remote and tagged with the index
                // host, overriding whatever the JSON says.
                it.copy(
                    isRemote = true,
                    repo = URL(indexUrl).host,
                )
            }
    }

    suspend fun fetchThumbnailsToCache() = withContext(Dispatchers.IO) {
        val thumbsUrl = "${settings.repoUrl.first()}/$REPO_THUMBS"
        val bytes = okHttpClient.getFile(thumbsUrl)
        val cacheDir = context.cacheDir
        ZipInputStream(ByteArrayInputStream(bytes)).use { zipIn ->
            var entry: ZipEntry? = zipIn.nextEntry
            // Entries are read in order from one stream; copyTo reads only the current entry's
            // data, and closeEntry skips whatever remains of it before the next entry is read.
            while (entry != null) {
                if (!entry.isDirectory) {
                    // Entry names resolve relative to the cache directory, so "thumbs/a.png"
                    // becomes cacheDir/thumbs/a.png.
                    val outFile = File(cacheDir, entry.name)
                    // Skip entries whose path would leave the cache directory
                    if (outFile.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                        // Creates any nested folders named in the entry path before writing the
                        // file.
                        outFile.parentFile?.mkdirs()
                        outFile.outputStream().use { zipIn.copyTo(it) }
                    }
                }
                zipIn.closeEntry()
                entry = zipIn.nextEntry
            }
        }
    }

    suspend fun getProfileZip(fileName: String): ByteArray = withContext(Dispatchers.IO) {
        val profileUrl = "${settings.repoUrl.first()}/$fileName"

        okHttpClient.getFile(profileUrl)
    }

    suspend fun getChangelog(fileName: String): String = withContext(Dispatchers.IO) {
        // Swaps the archive suffix, so "foo.zip" becomes "foo.changelog"; a name without ".zip"
        // keeps its full text and gets ".changelog" appended.
        val changelogFileName = fileName.removeSuffix(SUFFIX) + ".changelog"
        val changelogUrl = "${settings.repoUrl.first()}/$changelogFileName"
        okHttpClient.getTextFile(changelogUrl)
    }

    suspend fun getScreenshots(fileName: String): List<Bitmap> = withContext(Dispatchers.IO) {
        val imageLoader = ImageLoader(context)
        val profileName = fileName.removeSuffix(SUFFIX)
        val baseUrl = "${settings.repoUrl.first()}/$profileName"
        // Fixed suffixes, so "foo.zip" yields base/foo_1.webp and base/foo_2.webp.
        val repoScreenshots = listOf("_1.webp", "_2.webp")

        // Requests run one after another, and the returned bitmaps keep the order of the suffixes.
        repoScreenshots.map {
            val request = ImageRequest.Builder(context)
                .data("$baseUrl$it")
                .allowHardware(false) // Disable hardware bitmaps.
                .build()
            val result = (imageLoader.execute(request) as SuccessResult).drawable
            (result as BitmapDrawable).bitmap
        }
    }

    companion object {
        private const val SUFFIX = ".zip"
        private const val REPO_INDEX = "aioprofiles.index"
        private const val REPO_THUMBS = "aioprofiles.thumbs"
    }
}
