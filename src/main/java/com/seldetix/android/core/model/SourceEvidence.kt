/*
 * Describes a source image's identity, metadata and availability, with two derived properties.
 */
package com.seldetix.android.core.model

data class SourceEvidence(
        val uri: String,
        val sourceKey: String,
        val authority: String,
        val documentId: String?,
        val mediaId: Long?,
        val displayName: String,
        val mime: String,
        val size: Long,
        val width: Int,
        val height: Int,
        val orientation: Int,
        val sha256: String?,
        val availability: SourceAvailability
) {
    /**
     * True only when the source is AVAILABLE, the size is positive and sha256 is 64 lowercase hex
     * characters; a null hash gives false.
     */
    val verified: Boolean
        get() =
                availability == SourceAvailability.AVAILABLE &&
                        size > 0 &&
                        sha256?.matches(Regex("[a-f0-9]{64}")) == true

    /**
     * Built from content fields only, not the uri or names; a null sha256 is interpolated as
     * "null".
     */
    val revision: String
        get() =
                CanonicalJson.fingerprint(
                        "source-v1:$sha256:$size:$mime:$width:$height:$orientation"
                )
}
