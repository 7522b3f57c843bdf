/*
 * Pairs a destination file with a sibling of the same name ending in ".part" in the same
 * directory, for example "x.jpg" with "x.jpg.part".
 */
package com.solriza.planitearth

import java.io.File

class PartFilePair(val baseName: String, dir: File, name: String) {
    val finalFile = File(dir, name)
    val partFile = File(dir, "$name.part")
}
