package storage

import android.content.Context
import android.net.Uri
import com.solriza.planitearth.RecordingStorage
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * One opened recording: the stream its bytes go to, the path shown to the user and, when the file
 * is a document in the chosen tree, its uri.
 */
class RecordingOutput(
    val path: String,
    val stream: OutputStream,
    val uri: Uri?,
    val warning: String? = null,
) {
    /** Plain files and tree documents are never held pending, so the end of a recording changes nothing. */
    fun setRecording(recording: Boolean) {}

    fun close() {
        stream.close()
    }

    /** Closes and removes a recording that will not be finished. */
    fun abort(context: Context) =
        RecordingStorage.Handle(context, path, stream as FileOutputStream, uri, File(path).takeIf { uri == null }).abort()
}
