/*
 * Holds a named edit template and converts it to and from JSON, checking data on the way in.
 * fromJson rejects ids that are not 1 to 64 letters, digits or hyphens, and passes the name
 * through normalizedName. That method trims the name and throws IllegalArgumentException if it is
 * empty, over 48 characters, or contains control characters.
 */
package com.seldetix.android.core.model

import org.json.JSONObject

data class EditPreset(
    val id: String,
    val name: String,
    val template: EditTemplate,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("template", template.toJson())

    companion object {
        fun normalizedName(value: String): String {
            val name = value.trim()
            require(name.isNotEmpty() && name.length <= 48 && name.all { !it.isISOControl() })
            return name
        }

        // Lowercases the normalized name, so " Warm " and "WARM" both give the key "warm".
        fun nameKey(value: String): String = normalizedName(value).lowercase()

        fun fromJson(json: JSONObject): EditPreset {
            val id = json.getString("id")
            require(Regex("[a-zA-Z0-9-]{1,64}").matches(id))
            return EditPreset(
                id = id,
                name = normalizedName(json.getString("name")),
                template = EditTemplate.fromJson(json.getJSONObject("template")),
            )
        }
    }
}
