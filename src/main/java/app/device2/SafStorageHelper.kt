/*
 * Builds document ids inside a tree granted through the Storage Access Framework, anchored on the
 * tree's own root document id.
 */
package app.device2

import android.app.Activity
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

class SafStorageHelper(val activity: Activity) {
    var nextRequestCode = 1
    val pendingRequests = HashMap<Int, Any>()
    var pendingResult: MethodChannel.Result? = null

    companion object {
        fun childDocumentId(treeUri: Uri, path: String): String {
            val root = DocumentsContract.getTreeDocumentId(treeUri)
            // An empty path maps to the tree root itself.
            if (path.isEmpty()) return root
            return "$root/${path.trim('/')}"
        }
    }
}
