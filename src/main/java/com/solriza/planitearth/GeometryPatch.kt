/*
 * Holds one immutable record of four integers plus an optional fifth, compared field by field.
 */
package com.solriza.planitearth

data class GeometryPatch(
    val selector: Int,
    val register: Int,
    val fromRevision: Int,
    val value: Int,
    val previousValue: Int?,
)
