// Stand-in for the device's document picker: a small documents provider with a .lua file and a file
// of another kind, and the answer that the system picker gives to the app's OpenDocument request.
package host

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DocumentsProvider : ContentProvider() {
    private val documents = mapOf(
        "my-clock.lua" to ("text/x-lua" to "-- name = \"My clock\"\n-- description = \"My own clock\"\n-- version = \"1.0\"\n"),
        "notes.txt" to ("text/plain" to "Not a script\n"),
    )

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val name = uri.lastPathSegment
        val (type, text) = documents[name] ?: return null
        val columns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE)
        return MatrixCursor(projection ?: columns).apply {
            addRow((projection ?: columns).map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> name
                    OpenableColumns.SIZE -> text.length
                    DocumentsContract.Document.COLUMN_MIME_TYPE -> type
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (_, text) = documents[uri.lastPathSegment] ?: throw java.io.FileNotFoundException(uri.toString())
        val file = File(context!!.cacheDir, "document-" + uri.lastPathSegment).apply { writeText(text) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = documents[uri.lastPathSegment]?.first
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "host.documents"

        fun install() {
            Robolectric.setupContentProvider(DocumentsProvider::class.java, AUTHORITY)
        }

        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/document/$name")

        /**
         * Does what the system picker does once the app has asked for a document: the app's activity
         * stops while the picker shows, then gets the chosen document back as it starts again.
         */
        fun pick(scenario: ActivityScenario<out Activity>, name: String) {
            scenario.moveToState(Lifecycle.State.CREATED)
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                    ?: error("The app asked for no document")
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri(name)))
            }
            scenario.moveToState(Lifecycle.State.RESUMED)
        }
    }
}
