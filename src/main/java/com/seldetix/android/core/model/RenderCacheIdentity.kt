/*
 * Gathers every input that shapes a rendered image and derives a cache key from them. The init
 * block rejects malformed fingerprints, inconsistent dimensions and blank version or colour-space
 * strings before any key exists. The key places all fields and a format version into a JSON
 * object, encodes it canonically and fingerprints that encoding.
 */
package com.seldetix.android.core.model

import org.json.JSONObject

data class RenderCacheIdentity(
    val sourceFingerprint: String,
    val decoderVersion: String,
    val engineVersion: String,
    val resourcesFingerprint: String,
    val width: Int,
    val height: Int,
    val inputColorSpace: String,
    val outputColorSpace: String,
    val correctLens: Boolean,
    val renderSeed: Long,
    val edit: EditSnapshot,
    val requestedLongEdge: Int? = null,
) {
    init {
        // Each fingerprint must be exactly 64 lowercase hex characters, so uppercase hex fails.
        require(sourceFingerprint.matches(Regex("[0-9a-f]{64}")))
        require(resourcesFingerprint.matches(Regex("[0-9a-f]{64}")))
        // Zero dimensions are only allowed when a target long edge is requested instead.
        require((width > 0 && height > 0) || (width == 0 && height == 0 && requestedLongEdge != null))
        // A requested long edge of zero passes, but a negative one does not.
        require(requestedLongEdge == null || requestedLongEdge >= 0)
        listOf(decoderVersion, engineVersion, inputColorSpace, outputColorSpace).forEach { require(it.isNotBlank()) }
    }

    /**
     * Computed once on first access, and a null requestedLongEdge is written as JSON null so the
     * field is always present.
     */
    val key: String by lazy {
        CanonicalJson.fingerprint(
            CanonicalJson.encode(
                JSONObject()
                    .put("formatVersion", 1)
                    .put("source", sourceFingerprint)
                    .put("decoder", decoderVersion)
                    .put("engine", engineVersion)
                    .put("resources", resourcesFingerprint)
                    .put("width", width)
                    .put("height", height)
                    .put("requestedLongEdge", requestedLongEdge ?: JSONObject.NULL)
                    .put("inputSpace", inputColorSpace)
                    .put("outputSpace", outputColorSpace)
                    .put("lens", correctLens)
                    .put("seed", renderSeed)
                    .put("edit", JSONObject(edit.json)),
            ),
        )
    }
}
