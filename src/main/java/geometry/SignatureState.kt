package geometry

import com.solriza.planitearth.SignatureSpec

/**
 * What the setup has read back of a ToupTek camera's identity: the signature and revision reads
 * counted so far, the signature reading stored once enough reads were seen, and the revision.
 */
class SignatureState(val spec: SignatureSpec) {
    var signatureReads = 0
    var revisionReads = 0
    var revision: Int? = null
    var geometryRevision: Int? = null

    /** The signature matched after enough reads, and so did the revision reads where the camera has a revision register. */
    fun isComplete() = signatureReads >= spec.reads && revision == spec.signature &&
        (spec.revisionRegister == null || revisionReads >= spec.reads)
}
