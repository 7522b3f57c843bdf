package storage

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.OutputStream

/**
 * One opened recording: the stream its bytes go to, the path shown to the user and, when the file
 * is a MediaStore entry, its uri. A MediaStore entry stays pending while it is being recorded.
 */
class RecordingOutput(
    val path: String,
    val stream: OutputStream,
    val uri: Uri?,
    val resolver: ContentResolver?,
    val warning: String? = null,
) {
    fun setRecording(recording: Boolean) {
        if (uri == null || resolver == null || Build.VERSION.SDK_INT < 29) return
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.IS_PENDING, if (recording) 1 else 0)
        resolver.update(uri, values, null, null)
    }

    fun close() {
        stream.close()
    }

    /** Closes and removes a recording that will not be finished. */
    fun abort(context: Context) {
        runCatching { stream.close() }
        if (uri != null) runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) } else File(path).delete()
    }
}
