/*
 * Freezes EditorParams as a canonically encoded JSON string. Equality and hash use only that
 * string, so snapshots with identical encodings compare equal. toParams parses the string back
 * into params.
 */
package com.seldetix.android.core.model

import org.json.JSONObject

/** Immutable snapshot of editor params, stored as canonical JSON. */
class EditSnapshot private constructor(
    val json: String,
) {
    /**
     * Computed on first access and then reused.
     */
    val fingerprint: String by lazy { CanonicalJson.fingerprint(json) }

    fun toParams(): EditorParams = EditorParams.fromJson(JSONObject(json))

    override fun equals(other: Any?): Boolean = other is EditSnapshot && json == other.json
    override fun hashCode(): Int = json.hashCode()

    companion object {
        fun capture(params: EditorParams): EditSnapshot = fromJson(params.toJson())

        internal fun fromJson(json: JSONObject): EditSnapshot = EditSnapshot(CanonicalJson.encode(json))
    }
}
