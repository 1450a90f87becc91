/*
 * Holds a Light Table scene of up to 200 placements, with zoom, pan and display flags, and
 * converts it to and from version 1 JSON. validated() is the shared gate: toJson() calls it before
 * writing, and fromJson() returns a scene only after validated() passes, so both directions
 * enforce the same ranges. fromJson() first applies its own input checks: a length cap, an exact
 * version and rejection of unknown keys at each object level. Checks written here throw
 * IllegalArgumentException, some with codes such as TABLE_CAPACITY or TABLE_FUTURE_VERSION.
 */
package com.seldetix.android.core.model

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Light Table scene and its version 1 JSON codec. */
data class LightTableScene(
    val items: List<TablePlacement> = emptyList(),
    val zoom: Float = 1f,
    val panX: Float = 0f,
    val panY: Float = 0f,
    val lightOn: Boolean = true,
    val millimeters: Boolean = false,
) {
    /**
     * Fails through require on the first broken rule, and otherwise returns the same instance so
     * callers can chain it; only the first check carries a message code.
     */
    fun validated(): LightTableScene {
        // Compares the count of distinct ids with the list size, so two placements that share an
        // id fail just like a list over 200.
        require(items.size <= 200 && items.map { it.id }.distinct().size == items.size) { "TABLE_CAPACITY" }
        require(zoom.finite(0.35f, 6f))
        require(panX.finite(-1e6f, 1e6f))
        require(panY.finite(-1e6f, 1e6f))
        items.forEach { placement ->
            require(placement.id.isUuid())
            require(placement.x.finite(-1e6f, 1e6f))
            require(placement.y.finite(-1e6f, 1e6f))
            // Width and height must be positive, at least 0.01.
            require(placement.width.finite(0.01f, 10_000f))
            require(placement.height.finite(0.01f, 10_000f))
            require(placement.rotation.finite(-180f, 180f))
            val source = placement.source
            require(source.uri.length in 1..8192)
            require(source.name.length <= 1024 && source.format.length <= 64)
            require(source.uri.startsWith("content://") || source.uri.startsWith("file://"))
            // Asset and variant ids come as a pair: either both are null or both are set.
            require((source.assetId == null) == (source.variantId == null))
            require(source.editRevision >= 0)
            source.assetId?.also { require(it.isUuid()) }
            source.variantId?.also { require(it.isUuid()) }
            // A preview must be exactly 64 lowercase hex characters, so uppercase hex fails.
            source.preview?.also { require(Regex("[a-f0-9]{64}").matches(it)) }
            source.renderedPreview?.also { require(Regex("[a-f0-9]{64}").matches(it)) }
            require(source.pixelWidth >= 0 && source.pixelHeight >= 0)
        }
        return this
    }

    fun toJson(): String {
        // Validating first means an invalid scene is never serialized.
        validated()
        val root = JSONObject()
            .put("version", 1)
            .put("zoom", zoom)
            .put("pan_x", panX)
            .put("pan_y", panY)
            .put("light", lightOn)
            .put("millimeters", millimeters)
        val entries = JSONArray()
        // org.json drops a key whose value is null, so a null asset, variant, preview or
        // rendered_preview is left out instead of being written as null.
        items.forEach { placement ->
            entries.put(JSONObject()
                .put("id", placement.id)
                .put("x", placement.x)
                .put("y", placement.y)
                .put("width", placement.width)
                .put("height", placement.height)
                .put("rotation", placement.rotation)
                .put("flipped", placement.flipped)
                .put("source", JSONObject()
                    .put("uri", placement.source.uri)
                    .put("name", placement.source.name)
                    .put("asset", placement.source.assetId)
                    .put("variant", placement.source.variantId)
                    .put("revision", placement.source.editRevision)
                    .put("preview", placement.source.preview)
                    .put("pixel_width", placement.source.pixelWidth)
                    .put("pixel_height", placement.source.pixelHeight)
                    .put("format", placement.source.format)
                    .put("rendered_preview", placement.source.renderedPreview)
                    .also { json -> placement.source.appearance?.let { json.put("appearance", it.id) } }))
        }
        root.put("items", entries)
        return root.toString()
    }

    companion object {
        fun fromJson(raw: String): LightTableScene {
            // Caps the raw text at 2,097,152 characters before any parsing.
            if (raw.length > 2_097_152) throw IllegalArgumentException("TABLE_CAPACITY")
            val root = JSONObject(raw)
            // A missing version makes get throw, and a non-numeric one, such as the string "1",
            // fails with TABLE_FUTURE_VERSION.
            val rawVersion = root.get("version") as? Number ?: throw IllegalArgumentException("TABLE_FUTURE_VERSION")
            // Compares as double, so 1 and 1.0 both pass while 2 is refused.
            require(rawVersion.toDouble() == 1.0) { "TABLE_FUTURE_VERSION" }
            // Only unknown keys fail here; a missing required key fails later, in its getter.
            root.knownKeys("version", "zoom", "pan_x", "pan_y", "light", "millimeters", "items")
            val rawItems = root.getJSONArray("items")
            // Checks the item count before any item is mapped.
            require(rawItems.length() <= 200) { "TABLE_CAPACITY" }
            val items = (0 until rawItems.length()).map { index ->
                val item = rawItems.getJSONObject(index)
                val source = item.getJSONObject("source")
                item.knownKeys("id", "x", "y", "width", "height", "rotation", "flipped", "source")
                source.knownKeys(
                    "uri", "name", "asset", "variant", "revision", "preview", "rendered_preview",
                    "pixel_width", "pixel_height", "format", "appearance",
                )
                // Absent optional strings become null, an absent flipped becomes false, and
                // appearance is looked up only when its key exists.
                TablePlacement(
                    id = item.getString("id"),
                    source = TableSource(
                        uri = source.getString("uri"), name = source.getString("name"),
                        assetId = source.optNullableString("asset"),
                        variantId = source.optNullableString("variant"),
                        editRevision = source.getLong("revision"),
                        preview = source.optNullableString("preview"),
                        pixelWidth = source.getInt("pixel_width"),
                        pixelHeight = source.getInt("pixel_height"),
                        format = source.getString("format"),
                        renderedPreview = source.optNullableString("rendered_preview"),
                        appearance = source.takeIf { json -> json.has("appearance") }
                            ?.let { json -> TableAppearance.fromId(json.getString("appearance")) },
                    ),
                    x = item.number("x"), y = item.number("y"),
                    width = item.number("width"), height = item.number("height"),
                    rotation = item.number("rotation"), flipped = item.optBoolean("flipped"),
                )
            }
            // The final validated() call applies the range, UUID, scheme and duplicate-id rules to
            // the parsed values.
            return LightTableScene(items, root.number("zoom"), root.number("pan_x"), root.number("pan_y"),
                root.getBoolean("light"), root.getBoolean("millimeters")).validated()
        }

        /** Rejects any key outside [names]; unknown keys mean a newer format. */
        private fun JSONObject.knownKeys(vararg names: String) {
            keys().forEach { require(it in names) { "TABLE_FUTURE_VERSION" } }
        }

        /**
         * Accepts any JSON number and narrows it through double to Float; 1e40 becomes Infinity
         * here and is then refused by validated().
         */
        private fun JSONObject.number(name: String): Float = (get(name) as? Number)?.toDouble()?.toFloat()
            ?: throw IllegalArgumentException("TABLE_INVALID_DATA")

        /**
         * An absent key and an empty string both read as null.
         */
        private fun JSONObject.optNullableString(name: String): String? =
            optString(name).takeIf { it.isNotEmpty() }
    }
}

/**
 * Both conditions must hold, and NaN fails the isFinite test.
 */
private fun Float.finite(min: Float, max: Float): Boolean =
    isFinite() && this in min..max

/**
 * Requires the canonical lowercase form: fromString throws on malformed text, and an uppercase id
 * parses but differs from its toString, so it is refused.
 */
private fun String.isUuid(): Boolean = UUID.fromString(this).toString() == this
