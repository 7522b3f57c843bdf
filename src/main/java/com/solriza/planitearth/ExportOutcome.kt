package com.solriza.planitearth

/**
 * Result of an export: detected and saved frame ranges, plus the path, URI or error of each
 * produced file (SER, AVI, composite).
 */
data class ExportOutcome(
    val firstDetected: Int,
    val lastDetected: Int,
    val firstSaved: Int,
    val lastSaved: Int,
    val serPath: String?,
    val serUri: String?,
    val aviPath: String?,
    val aviUri: String?,
    val aviError: String?,
    val compositePath: String?,
    val compositeUri: String?,
    val compositeError: String?,
) {
    /**
     * Printed under the label "Result" with every field, nulls included, in declaration order.
     */
    override fun toString(): String =
        "Result(firstDetected=$firstDetected, lastDetected=$lastDetected, firstSaved=$firstSaved, " +
            "lastSaved=$lastSaved, serPath=$serPath, serUri=$serUri, aviPath=$aviPath, aviUri=$aviUri, " +
            "aviError=$aviError, compositePath=$compositePath, compositeUri=$compositeUri, " +
            "compositeError=$compositeError)"
}
