/*
 * Holds a pending channel result and an id counter for an activity, and builds document ids inside
 * a granted tree.
 */
package com.solriza.planitearth

import android.app.Activity
import android.net.Uri
import android.provider.DocumentsContract

import io.flutter.plugin.common.MethodChannel

class DocumentTreeHelper(val activity: Activity) {
    var pendingResult: MethodChannel.Result? = null

    val entries = HashMap<Int, ParcelStreamPair>()
    var nextId = 1

    companion object {
        fun resolveTreePath(treeUri: Uri, relativePath: String): String {
            val base = DocumentsContract.getTreeDocumentId(treeUri)
            // An empty relative path names the tree root itself; otherwise the converted path is
            // appended after a single slash.
            if (relativePath.isEmpty()) return base
            return "$base/${relativePath.trim('/')}"
        }
    }
}
