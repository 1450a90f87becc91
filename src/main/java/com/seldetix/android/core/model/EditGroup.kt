/*
 * Sorts edit parameter names into groups, each with a string key, with no name in two groups.
 * DEFAULT covers every group except GEOMETRY and FRAME, and LOCAL_FIELDS lists further names that
 * belong to no group.
 */
package com.seldetix.android.core.model

/**
 * In every entry, key is the lowercase form of the entry name.
 */
enum class EditGroup(val key: String, val fields: Set<String>) {
    MATERIAL("material", setOf("film_stock", "print_stock")),
    DECODE("decode", setOf("camera_wb_kelvin", "camera_wb_tint", "camera_wb_custom")),
    /**
     * FILM gathers exposure, scene latitude, grain, halation, DIR coupler and camera filter
     * settings, with each active toggle next to its amounts.
     */
    FILM(
        "film",
        setOf(
            "exposure_compensation_ev",
            "auto_exposure_method",
            "auto_exposure",
            "film_format_mm",
            "scene_latitude_active",
            "scene_latitude_norm",
            "scene_latitude_highlight_knee",
            "scene_latitude_highlight_room",
            "scene_latitude_shadow_knee",
            "scene_latitude_shadow_room",
            "scene_latitude_rolloff",
            "scene_latitude_max_lift",
            "grain_active",
            "grain_amount",
            "grain_layered",
            "halation_active",
            "halation_amount",
            "halation_scatter_amount",
            "halation_boost_ev",
            "halation_model_version",
            "halation_headroom_ev",
            "antihalation_removed",
            "dir_couplers_active",
            "dir_couplers_amount",
            "extended_dynamic_range",
            "camera_filter",
        ),
    ),
    /**
     * PRINT holds print-stage settings such as print exposure, M and Y filter shifts, glare and
     * preflash, apart from LIGHT's grading controls.
     */
    PRINT(
        "print",
        setOf(
            "print_exposure",
            "m_filter_shift",
            "y_filter_shift",
            "glare_active",
            "glare_amount",
            "preflash_exposure",
        ),
    ),
    LIGHT(
        "light",
        setOf(
            "grade_exposure",
            "contrast",
            "brightness",
            "highlights",
            "shadows",
            "black_point",
            "white_point",
        ),
    ),
    CURVES("curves", setOf("tone_curves")),
    /**
     * Besides global temperature, tint and saturation, COLOR has the shadow, mid and high
     * colour-balance temperature and tint fields.
     */
    COLOR(
        "color",
        setOf(
            "temperature",
            "tint",
            "saturation",
            "color_adjustments",
            "channel_mixer",
            "color_wheels",
            "cb_shadow_temp",
            "cb_shadow_tint",
            "cb_mid_temp",
            "cb_mid_tint",
            "cb_high_temp",
            "cb_high_tint",
        ),
    ),
    VIGNETTE("vignette", setOf("vignette_amount", "vignette_size", "vignette_feather")),
    GEOMETRY(
        "geometry",
        setOf("quarter_turns", "flip_h", "flip_v", "rotation_deg", "crop_x", "crop_y", "crop_w", "crop_h"),
    ),
    /**
     * FRAME holds overscan border and date imprint settings, while their text, number and seed
     * values sit in LOCAL_FIELDS.
     */
    FRAME(
        "frame",
        setOf(
            "overscan_active",
            "overscan_format",
            "overscan_mode",
            "overscan_gate",
            "overscan_holes",
            "overscan_carrier",
            "overscan_fog",
            "overscan_leaks",
            "date_imprint_active",
            "date_imprint_style",
            "date_imprint_placement",
            "date_imprint_corner",
            "date_imprint_size",
            "date_imprint_ev",
            "date_imprint_inset_x",
            "date_imprint_inset_y",
        ),
    ),
    ;

    companion object {
        /**
         * Because DEFAULT subtracts from entries, any new entry lands in DEFAULT unless it is also
         * listed here.
         */
        val DEFAULT: Set<EditGroup> = entries.toSet() - setOf(GEOMETRY, FRAME)
        /**
         * None of these names appears in any group's fields, so selecting groups never reaches
         * them.
         */
        val LOCAL_FIELDS: Set<String> = setOf(
            "smart_develop_style",
            "smart_develop_summary",
            "smart_develop_version",
            "overscan_edge_text",
            "overscan_frame_number",
            "overscan_camera_seed",
            "overscan_frame_seed",
            "overscan_f_number",
            "date_imprint_text",
            "date_imprint_data_text",
        )
    }
}
