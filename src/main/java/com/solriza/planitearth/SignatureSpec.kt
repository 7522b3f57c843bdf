/*
 * Holds the identity-register settings that parseTouptek checks; toString prints every field under
 * the name Spec.
 */
package com.solriza.planitearth

data class SignatureSpec(
    val signatureRegister: Int,
    val signature: Int,
    val reads: Int,
    val revisionRegister: Int?,
    val geometryPatch: GeometryPatch?
) {
    override fun toString(): String =
        "Spec(signatureRegister=$signatureRegister, signature=$signature, reads=$reads, revisionRegister=$revisionRegister, geometryPatch=$geometryPatch)"
}
