/*
 * Copies the fields of chosen parameter groups out of an EditorParams, checks them strictly, and
 * later merges them onto other params. capture gathers the group fields and passes them through
 * fromJson, so a captured template goes through the same checks as a parsed one. Those checks
 * cover the version, the group keys, any stray or missing keys, value types, numeric ranges,
 * allowed strings, crop bounds and unreadable blocks. applyTo overlays the stored values onto a
 * target and resolves film and paper from the given stock lists. It returns either new params with
 * notices, or null params with a problem.
 */
package com.seldetix.android.core.model

import com.seldetix.android.engine.Stock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A validated edit payload for a selected set of parameter groups. Fields
 *  outside the selected groups are rejected. */
class EditTemplate private constructor(
    val groups: Set<EditGroup>,
    private val valuesJson: String,
) {
    /**
     * Groups are written in EditGroup.entries order, not set iteration order, so equal group sets
     * serialize identically.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("version", 1)
        .put("groups", JSONArray(EditGroup.entries.filter(groups::contains).map { it.key }))
        .put("values", JSONObject(valuesJson))

    fun applyTo(
        target: EditorParams,
        raw: Boolean,
        films: List<Stock>,
        papers: List<Stock>,
    ): EditApplication {
        // Each call parses a fresh object from the stored string, so the template's values are
        // never shared with or changed by callers.
        val values = JSONObject(valuesJson)
        val next = target.toJson()
        val notices = mutableSetOf<EditTransferNotice>()
        // Every field of a selected group is either copied or removed from the target, so an
        // optional key absent from the template clears the target's value instead of keeping it.
        for (group in groups) {
            // On non-raw targets the DECODE fields keep the target's values and only a RAW_ONLY
            // notice is recorded.
            if (group == EditGroup.DECODE && !raw) {
                notices += EditTransferNotice.RAW_ONLY; continue
            }
            for (field in group.fields) {
                if (values.has(field)) next.put(field, values.get(field)) else next.remove(field)
            }
        }
        val params = EditorParams.fromJson(next)
        // A film or paper id with no match in the supplied lists aborts with null params and the
        // matching problem.
        val film = films.firstOrNull { it.id == params.filmId }
            ?: return EditApplication(null, problem = EditTransferProblem.UNKNOWN_FILM)
        val paper = papers.firstOrNull { it.id == params.paperId }
            ?: return EditApplication(null, problem = EditTransferProblem.UNKNOWN_PAPER)
        // When film and paper disagree on monochrome, a mismatch is repaired only if MATERIAL was
        // applied. It first tries the film's targetPrint with matching monochrome, then any paper
        // with matching monochrome. Otherwise it fails with NO_COMPATIBLE_PAPER.
        if (film.monochrome != paper.monochrome) {
            if (EditGroup.MATERIAL !in groups) {
                return EditApplication(null, problem = EditTransferProblem.INCOMPATIBLE_MATERIAL)
            }
            val print = papers.firstOrNull {
                it.id == film.targetPrint && it.monochrome == film.monochrome
            } ?: papers.firstOrNull { it.monochrome == film.monochrome }
                ?: return EditApplication(null, problem = EditTransferProblem.NO_COMPATIBLE_PAPER)
            params.paperId = print.id; notices += EditTransferNotice.PAPER_ADJUSTED
        }
        // The check is on the original target: its unreadable colour blocks get overwritten or
        // removed by the COLOR fields, so the caller is told.
        if (EditGroup.COLOR in groups &&
            (target.unreadableColorAdjustments != null ||
                target.unreadableChannelMixer != null ||
                target.unreadableColorWheels != null)) {
            notices += EditTransferNotice.COLOR_REPLACED
        }
        if (EditGroup.CURVES in groups && target.unreadableToneCurves != null) {
            notices += EditTransferNotice.CURVES_REPLACED
        }
        return EditApplication(params, notices)
    }

    companion object {
        @Throws(JSONException::class)
        fun capture(params: EditorParams, groups: Set<EditGroup>): EditTemplate {
            // An empty group set throws IllegalArgumentException.
            require(groups.isNotEmpty())
            val full = params.toJson()
            val values = JSONObject()
            // Fields absent from the params JSON are skipped; fromJson then rejects the capture if
            // any skipped field is not optional.
            for (field in groups.flatMap { it.fields }) {
                if (full.has(field)) values.put(field, full.get(field))
            }
            return fromJson(
                JSONObject()
                    .put("version", 1)
                    .put("groups", JSONArray(groups.map { it.key }))
                    .put("values", values),
            )
        }

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): EditTemplate {
            // The version must be a JSON number equal to 1; the string "1" fails, while 1 or 1.0
            // pass.
            require(json["version"] is Number && json.getDouble("version") == 1.0)
            val rawGroups = json.getJSONArray("groups")
            // An unknown or non-matching key makes first throw NoSuchElementException.
            val groups = List(rawGroups.length()) { index ->
                val key = rawGroups.get(index)
                EditGroup.entries.first { it.key == key }
            }.toSet()
            // The size comparison rejects duplicates: ["x","x"] gives a set of 1 against a length
            // of 2.
            require(groups.isNotEmpty() && groups.size == rawGroups.length())
            val values = json.getJSONObject("values")
            val eligible = groups.flatMap { it.fields }.toSet()
            // Any value key outside the selected groups' fields fails.
            require(values.keys().asSequence().all(eligible::contains))
            val required = eligible - optionalValueKeys
            require(required.all(values::has))
            HalationModel.requireReadable(values)
            // Headroom is optional, but when present it must be a finite number from 0 to 8.
            require(!values.has("halation_headroom_ev") || values.get("halation_headroom_ev")
                .let { it is Number && it.toDouble().isFinite() && it.toDouble() in 0.0..8.0 })
            // Default params supply the expected type of each required key; a key whose default is
            // neither boolean, string nor number is rejected.
            val defaults = EditorParams().toJson()
            for (key in required) {
                val value = values.get(key)
                require(
                    when (defaults.get(key)) {
                        is Boolean -> value is Boolean
                        is String -> value is String
                        is Number -> value is Number && value.toDouble().isFinite()
                        else -> false
                    },
                )
                if (value is Number) {
                    // Keys not listed fall back to -100..100. For example, print_exposure 0 fails
                    // because its minimum is 0.01.
                    val range = when (key) {
                        "rotation_deg" -> -45.0..45.0
                        "quarter_turns" -> 0.0..3.0
                        "crop_x", "crop_y", "crop_w", "crop_h" -> 0.0..1.0
                        "tint" -> -1.0..1.0
                        "temperature" -> -1.0..1.0
                        "grade_exposure", "exposure_compensation_ev" -> -16.0..16.0
                        "halation_amount" -> 0.0..8.0
                        "halation_scatter_amount" -> 0.0..8.0
                        "halation_boost_ev" -> 0.0..16.0
                        "y_filter_shift", "m_filter_shift" -> -4.0..4.0
                        "preflash_exposure" -> 0.0..1.0
                        "print_exposure" -> 0.01..64.0
                        "glare_amount" -> 0.0..100.0
                        "overscan_fog", "overscan_leaks" -> 0.0..4.0
                        "scene_latitude_max_lift" -> 0.0..32.0
                        "scene_latitude_shadow_room", "scene_latitude_highlight_room" ->
                            0.0..32.0
                        "scene_latitude_shadow_knee",
                        "scene_latitude_highlight_knee",
                        -> -32.0..32.0
                        "scene_latitude_rolloff" -> 0.01..32.0
                        "dir_couplers_amount" -> 0.0..8.0
                        "grain_amount" -> 0.0..8.0
                        "film_format_mm" -> 1.0..1000.0
                        "vignette_amount" -> 0.0..100.0
                        "vignette_size", "vignette_feather" -> 0.0..100.0
                        "date_imprint_ev" -> -16.0..16.0
                        "date_imprint_size" -> 0.1..10.0
                        "date_imprint_inset_x", "date_imprint_inset_y" -> 0.0..100.0
                        "camera_wb_tint" -> -1000.0..1000.0
                        "camera_wb_kelvin" -> 1000.0..50000.0
                        else -> -100.0..100.0
                    }
                    val amount = value.toDouble()
                    require(amount in range)
                    // quarter_turns must be whole: 2.0 passes, 1.5 fails.
                    if (key == "quarter_turns") require((amount % 1.0) == 0.0)
                }
            }
            // An absent key passes; a present one must be one of the listed strings, and an empty
            // string is a valid camera_filter.
            for ((key, allowed) in mapOf(
                "auto_exposure_method" to setOf(
                    "balanced", "center", "protect_highlights", "protect_shadows",
                ),
                "scene_latitude_norm" to setOf("power", "y", "max"),
                "camera_filter" to setOf("", "w8", "w11", "w12", "w15", "w21", "w25", "w47", "w58"),
                "overscan_format" to setOf(
                    "135", "135_half", "135_xpan", "120_645", "120_6x6", "120_6x7",
                    "120_6x8", "120_6x9", "120_6x12", "120_6x17",
                ),
                "overscan_mode" to setOf("strip", "filed"),
                "overscan_gate" to setOf(
                    "auto", "square", "rounded", "eared", "shouldered", "kicked",
                ),
                "overscan_holes" to setOf("white", "black"),
                "overscan_carrier" to setOf("none", "black", "open"),
                "date_imprint_style" to setOf("lcd", "dots", "data"),
                "date_imprint_placement" to setOf("frame", "rebate"),
                "date_imprint_corner" to setOf("br", "bl", "tr", "tl"),
            )) require(!values.has(key) || values.getString(key) in allowed)
            // Parsed from the template values alone, so the crop and unreadable checks below see
            // only template data.
            val params = EditorParams.fromJson(values)
            // The 1.00001 bound allows float rounding: x 0.5 with w 0.5 sums to 1.0 and passes,
            // while w 0 fails.
            require(EditGroup.GEOMETRY !in groups ||
                (params.cropW > 0f && params.cropH > 0f &&
                    params.cropX + params.cropW <= 1.00001f &&
                    params.cropY + params.cropH <= 1.00001f))
            // Unreadable blocks are never stored, so a template always carries only readable
            // colour and curve data.
            require(params.unreadableToneCurves == null &&
                params.unreadableColorAdjustments == null &&
                params.unreadableChannelMixer == null &&
                params.unreadableColorWheels == null)
            return EditTemplate(groups.toSet(), values.toString())
        }

        /**
         * Keys that may be missing from the values; applyTo then removes them from the target.
         */
        private val optionalValueKeys = setOf(
            "tone_curves",
            "color_adjustments",
            "channel_mixer",
            "color_wheels",
            "halation_model_version",
            "halation_headroom_ev",
        )
    }
}
