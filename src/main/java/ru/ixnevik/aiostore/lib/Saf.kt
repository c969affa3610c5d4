/*
 * Wraps Storage Access Framework access to a single document Uri through the given Context's
 * ContentResolver. Before opening a stream, the stream getters use DocumentFile to check that the
 * Uri is a file with the needed permission. They return null when that check fails or when opening
 * throws, and the caller must close any stream it gets back. getFileName asks the provider for a
 * display name on the IO dispatcher and falls back to the last path segment. getFileDescriptor
 * opens the document for reading and writing and lets FileNotFoundException reach the caller.
 */
package ru.ixnevik.aiostore.lib

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class Saf(private val context: Context) {

    suspend fun getOutputStream(uri: Uri): OutputStream? = suspendCancellableCoroutine { continuation ->
        try {
            val df = DocumentFile.fromSingleUri(context, uri)
            if (df != null) {
                if (df.isFile && df.canWrite()) {
                    continuation.resume(context.contentResolver.openOutputStream(uri), null)
                } else {
                    continuation.resume(null, null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            continuation.resume(null, null)
        }
    }

    suspend fun getInputStream(uri: Uri): InputStream? = suspendCancellableCoroutine { continuation ->
        try {
            val df = DocumentFile.fromSingleUri(context, uri)
            if (df != null) {
                if (df.isFile && df.canRead()) {
                    continuation.resume(context.contentResolver.openInputStream(uri), null)
                } else {
                    continuation.resume(null, null)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            continuation.resume(null, null)
        }
    }

    suspend fun getFileName(uri: Uri): String? {
        return withContext(Dispatchers.IO) {
            var result: String? = null
            try {
                // Only content Uris are queried; other schemes, such as file, go straight to the
                // path fallback.
                if (uri.scheme == "content") {
                    val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
                    cursor?.use {
                        if (it.moveToFirst()) {
                            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // getColumnIndex gives -1 when the provider lacks DISPLAY_NAME, which
                            // leaves result null for the fallback.
                            if (index >= 0) {
                                result = it.getString(index)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed query returns null at once instead of trying the path.
                return@withContext null
            }
            if (result != null) {
                return@withContext result
            }
            try {
                result = uri.path

                if (result != null) {
                    // For example, a path ending in /docs/a.txt yields a.txt, and a path with no
                    // slash is kept whole.
                    val cut = result!!.lastIndexOf('/')

                    if (cut != -1) {
                        result = result!!.substring(cut + 1)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            result
        }
    }

    @Throws(FileNotFoundException::class)
    fun getFileDescriptor(uri: Uri): ParcelFileDescriptor? = context.contentResolver.openFileDescriptor(uri, "rw")
}
