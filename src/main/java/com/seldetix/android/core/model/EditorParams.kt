/*
 * Holds every editor setting as Compose snapshot state and turns it into JSON in two shapes.
 * toJson and fromJson make the full recipe round trip. fromJson fills a fresh instance key by key
 * with defaults and clamps, and keeps unknown top-level keys and unparseable nested sections as
 * JSON text so that toJson can write them back. openJson and deltaJson both go through baseJson,
 * which builds the engine parameter set: it renames the geometry keys, swaps in a fitted crop when
 * overscan is on, and derives several values from StockCatalog rather than copying fields. copy
 * and copySettingsFrom reuse the round trip to get an independent instance, and copyAllFrom then
 * moves its values onto an existing, observed instance.
 */
package com.seldetix.android.core.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorAdjustments
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.geometry.computeCenteredCropByAspect
import com.seldetix.android.core.geometry.overscanGateAspect
import com.seldetix.android.engine.StockCatalog
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** The whole editor state, held in Compose snapshot state so the UI re-renders on change. */
class EditorParams {
    // ── Recipe (engine-matched) ──
    // JSON keys this class doesn't know are kept verbatim (as JSON text) and written back by
    // [toJson], so unknown fields survive a round trip.
    private var preservedFields: Map<String, String> = emptyMap()

    /**
     * Key for the StockCatalog and ownGrain lookups in baseJson. The stock it names decides the
     * grain scale, grain sublayers, scan_film, EDR, the mono neutral filters and the catalogue
     * edge text.
     */
    var filmId by mutableStateOf("kodak_portra_400")
    /**
     * baseJson only checks whether this paper is monochrome. That check decides EDR and, together
     * with a mono film, whether the neutral filter keys are added.
     */
    var paperId by mutableStateOf("kodak_portra_endura")
    /**
     * The three smart-develop fields are written by toJson and read by fromJson only; baseJson
     * does not send them.
     */
    var smartDevelopStyle by mutableStateOf("")
    var smartDevelopSummary by mutableStateOf("")
    var smartDevelopVersion by mutableStateOf(0)
    /**
     * Sent unchanged under exposure_compensation_ev in both JSON shapes.
     */
    var exposureEv by mutableFloatStateOf(0f)
    var autoExposureMethod by mutableStateOf("balanced")
    var autoExposure by mutableStateOf(true)
    var filmFormatMm by mutableFloatStateOf(36f)
    /**
     * Camera white balance lives only in the recipe: toJson writes these three fields and baseJson
     * leaves them out.
     */
    var cameraWbKelvin by mutableFloatStateOf(5500f)
    var cameraWbTint by mutableFloatStateOf(0f)
    var cameraWbCustom by mutableStateOf(false)
    /**
     * Scene latitude settings are sent as they are in both shapes. Their defaults match the
     * fallbacks in fromJson, so a missing key and a fresh instance agree.
     */
    var sceneLatitudeActive by mutableStateOf(false)
    var sceneLatitudeNorm by mutableStateOf("power")
    var sceneLatitudeHighlightKnee by mutableFloatStateOf(2f)
    var sceneLatitudeHighlightRoom by mutableFloatStateOf(0f)
    var sceneLatitudeShadowKnee by mutableFloatStateOf(-2f)
    var sceneLatitudeShadowRoom by mutableFloatStateOf(0f)
    var sceneLatitudeRolloff by mutableFloatStateOf(2f)
    var sceneLatitudeMaxLift by mutableFloatStateOf(4f)
    var printExposure by mutableFloatStateOf(1f)
    var mFilterShift by mutableFloatStateOf(0f)           // Magenta enlarger filter shift
    var yFilterShift by mutableFloatStateOf(0f)           // Yellow  enlarger filter shift
    /**
     * After loading, this holds the user's value clamped to 0..2. The engine gets it multiplied by
     * ownGrain(filmId) and clamped to 0..2 again.
     */
    var grainActive by mutableStateOf(true)
    var grainAmount by mutableFloatStateOf(1f)
    /**
     * This flag is not sent by itself. baseJson folds it with grainActive and the film's
     * monochrome check into grain_sublayers_active.
     */
    var grainLayered by mutableStateOf(true)
    var halationActive by mutableStateOf(true)
    var halationAmount by mutableFloatStateOf(1f)
    /**
     * fromJson clamps scatter to 0..1 and the boost to 0..8 EV.
     */
    var halationScatterAmount by mutableFloatStateOf(1f)
    var halationBoostEv by mutableFloatStateOf(0f)
    /**
     * Defaults to the CLASSIC model's version; fromJson uses the same fallback when the key is
     * missing.
     */
    var halationModelVersion by mutableStateOf(HalationModel.CLASSIC.version)
    var halationHeadroomEv by mutableFloatStateOf(4f)
    var antihalationRemoved by mutableStateOf(false)
    var dirCouplersActive by mutableStateOf(true)
    var dirCouplersAmount by mutableFloatStateOf(1f)
    var glareActive by mutableStateOf(true)
    var glareAmount by mutableFloatStateOf(1f)
    /**
     * fromJson clamps this to 0..0.03.
     */
    var preflashExposure by mutableFloatStateOf(0f)
    /**
     * This is the user's flag. baseJson sends it ANDed with the stock checks, so true here can
     * still go out as false.
     */
    var extendedDynamicRange by mutableStateOf(false)

    // ── Geometry ──
    // Sent to the engine as the geometry_* keys of the delta JSON.
    var quarterTurns by mutableStateOf(0)
    /**
     * toJson writes geometry as quarter_turns, flip_*, rotation_deg and crop_*, while baseJson
     * writes it under geometry_* names. copySettingsFrom keeps these values on the target
     * instance.
     */
    var flipH by mutableStateOf(false)
    var flipV by mutableStateOf(false)
    var rotationDeg by mutableFloatStateOf(0f)
    var cropX by mutableFloatStateOf(0f)                  // normalized crop rect
    var cropY by mutableFloatStateOf(0f)
    /**
     * The defaults 0, 0, 1, 1 cover the whole frame. While overscanActive is true, baseJson sends
     * a fitted rect instead and leaves these values untouched.
     */
    var cropW by mutableFloatStateOf(1f)
    var cropH by mutableFloatStateOf(1f)

    // ── Look / grade ──
    var temperature by mutableFloatStateOf(0f)
    /**
     * The grade sliders from temperature through whitePoint are written by toJson only; baseJson
     * does not include them.
     */
    var tint by mutableFloatStateOf(0f)
    var gradeExposure by mutableFloatStateOf(0f)
    var contrast by mutableFloatStateOf(0f)
    var brightness by mutableFloatStateOf(0f)
    var saturation by mutableFloatStateOf(0f)
    var highlights by mutableFloatStateOf(0f)
    var shadows by mutableFloatStateOf(0f)
    var blackPoint by mutableFloatStateOf(0f)
    var whitePoint by mutableFloatStateOf(0f)
    /**
     * Each nested setting has a matching unreadable* text. When that text is non-null, toJson
     * writes it in place of the typed value, which fromJson will have reset to neutral.
     */
    var colorAdjustments by mutableStateOf(ColorAdjustments.NEUTRAL)
    /**
     * Holds the raw JSON text of a color_adjustments value that failed to parse. It is null when
     * parsing succeeded or the key was absent.
     */
    var unreadableColorAdjustments by mutableStateOf<String?>(null)
    var channelMixer by mutableStateOf(ChannelMixer.IDENTITY)
    var unreadableChannelMixer by mutableStateOf<String?>(null)
    var colorWheels by mutableStateOf(ColorWheels.NEUTRAL)
    var unreadableColorWheels by mutableStateOf<String?>(null)
    var toneCurves by mutableStateOf(ToneCurves.IDENTITY)
    /**
     * Unlike the other three, this holds a JSONObject's toString text and is parsed back with
     * JSONObject rather than JSONTokener.
     */
    var unreadableToneCurves by mutableStateOf<String?>(null)

    // ── Vignette ──
    var vignetteAmount by mutableFloatStateOf(0f)         // 0..100
    /**
     * fromJson clamps all three vignette values to 0..100. baseJson sends none of them.
     */
    var vignetteSize by mutableFloatStateOf(50f)          // 0..100
    var vignetteFeather by mutableFloatStateOf(70f)       // 0..100

    // ── Colour Balance (Shadows / Midtones / Highlights, neutral 0 = identity) ──
    // Stored only: these round-trip through [toJson] but are not sent to the engine.
    var cbShadowTemp by mutableFloatStateOf(0f);  var cbShadowTint by mutableFloatStateOf(0f)
    var cbMidTemp    by mutableFloatStateOf(0f);  var cbMidTint    by mutableFloatStateOf(0f)
    var cbHighTemp   by mutableFloatStateOf(0f);  var cbHighTint   by mutableFloatStateOf(0f)

    // ── Camera filter ──
    var cameraFilter by mutableStateOf("")                // id, or "" for none

    // ── Negative overscan — sent to the engine as top-level overscan_* keys; off by default. ──
    var overscanActive by mutableStateOf(false)
    /**
     * Picks the gate aspect used for the overscan crop and, together with filmId, the catalogue
     * edge text.
     */
    var overscanFormat by mutableStateOf("135")
    var overscanMode by mutableStateOf("strip")
    var overscanGate by mutableStateOf("auto")
    var overscanHoles by mutableStateOf("white")
    var overscanCarrier by mutableStateOf("none")
    /**
     * Neither JSON builder reads this field; both write StockCatalog.edgeText(filmId,
     * overscanFormat). After a toJson/fromJson round trip, this field therefore holds that derived
     * text.
     */
    var overscanEdgeText by mutableStateOf("KODAK PORTRA 400")
    var overscanFrameNumber by mutableStateOf(0)
    /**
     * The seeds are ints written unchanged; fromJson defaults both to 1.
     */
    var overscanCameraSeed by mutableStateOf(1)
    var overscanFrameSeed by mutableStateOf(1)
    var overscanFog by mutableFloatStateOf(1f)
    var overscanLeaks by mutableFloatStateOf(0f)
    var overscanFNumber by mutableFloatStateOf(0f)

    // ── Date/text imprint ──
    var dateImprintActive by mutableStateOf(false)
    /**
     * Sent as the visible imprint text unless dateImprintStyle is "data". In that case
     * dateImprintDataText goes out under date_imprint_text as well as under its own key.
     */
    var dateImprintText by mutableStateOf("")
    /**
     * baseJson compares this only to "data"; every style value is passed through unchanged as
     * date_imprint_style.
     */
    var dateImprintStyle by mutableStateOf("lcd")
    var dateImprintPlacement by mutableStateOf("frame")
    var dateImprintCorner by mutableStateOf("br")
    var dateImprintSize by mutableFloatStateOf(1f)
    var dateImprintEv by mutableFloatStateOf(3.5f)
    var dateImprintInsetX by mutableFloatStateOf(3f)
    var dateImprintInsetY by mutableFloatStateOf(2.4f)
    var dateImprintDataText by mutableStateOf("")         // text used by the "data" style

    /** Engine parameter JSON plus the input and output colour spaces. */
    fun openJson(srcW: Int, srcH: Int, outputColorSpace: String = "sRGB", inputColorSpace: String = "sRGB"): String =
        baseJson(srcW, srcH)
            .put("input_color_space", inputColorSpace)
            .put("output_color_space", outputColorSpace)
            .toString()

    /** Engine parameter JSON without colour spaces. */
    fun deltaJson(srcW: Int, srcH: Int): String = baseJson(srcW, srcH).toString()

    /** Full recipe JSON, including the preserved unknown fields. */
    fun toJson(): JSONObject {
        // Keys here are the ones fromJson reads, so fromJson(toJson()) restores each field. Floats
        // go out as Double and are read back with optDouble. Every key written unconditionally
        // here also becomes part of knownFields, because that set is built from a default toJson.
        val j = JSONObject()
            .put("film_stock", filmId).put("print_stock", paperId)
            .put("smart_develop_style", smartDevelopStyle).put("smart_develop_summary", smartDevelopSummary)
            .put("smart_develop_version", smartDevelopVersion)
            .put("exposure_compensation_ev", exposureEv.toDouble())
            .put("auto_exposure_method", autoExposureMethod).put("auto_exposure", autoExposure)
            .put("film_format_mm", filmFormatMm.toDouble())
            .put("camera_wb_kelvin", cameraWbKelvin.toDouble())
            .put("camera_wb_tint", cameraWbTint.toDouble())
            .put("camera_wb_custom", cameraWbCustom)
            .put("scene_latitude_active", sceneLatitudeActive)
            .put("scene_latitude_norm", sceneLatitudeNorm)
            .put("scene_latitude_highlight_knee", sceneLatitudeHighlightKnee.toDouble())
            .put("scene_latitude_highlight_room", sceneLatitudeHighlightRoom.toDouble())
            .put("scene_latitude_shadow_knee", sceneLatitudeShadowKnee.toDouble())
            .put("scene_latitude_shadow_room", sceneLatitudeShadowRoom.toDouble())
            .put("scene_latitude_rolloff", sceneLatitudeRolloff.toDouble())
            .put("scene_latitude_max_lift", sceneLatitudeMaxLift.toDouble())
            .put("print_exposure", printExposure.toDouble())
            .put("m_filter_shift", mFilterShift.toDouble()).put("y_filter_shift", yFilterShift.toDouble())
            .put("grain_active", grainActive).put("grain_amount", grainAmount.toDouble()).put("grain_layered", grainLayered)
            .put("halation_active", halationActive).put("halation_amount", halationAmount.toDouble())
            .put("halation_scatter_amount", halationScatterAmount.toDouble())
            .put("halation_boost_ev", halationBoostEv.toDouble())
            .put("halation_model_version", halationModelVersion)
            .put("halation_headroom_ev", halationHeadroomEv.toDouble())
            .put("antihalation_removed", antihalationRemoved)
            .put("dir_couplers_active", dirCouplersActive).put("dir_couplers_amount", dirCouplersAmount.toDouble())
            .put("glare_active", glareActive).put("glare_amount", glareAmount.toDouble())
            .put("preflash_exposure", preflashExposure.toDouble())
            .put("extended_dynamic_range", extendedDynamicRange)
            .put("quarter_turns", quarterTurns).put("flip_h", flipH).put("flip_v", flipV)
            .put("rotation_deg", rotationDeg.toDouble())
            .put("crop_x", cropX.toDouble()).put("crop_y", cropY.toDouble())
            .put("crop_w", cropW.toDouble()).put("crop_h", cropH.toDouble())
            .put("temperature", temperature.toDouble()).put("tint", tint.toDouble())
            .put("grade_exposure", gradeExposure.toDouble()).put("contrast", contrast.toDouble())
            .put("brightness", brightness.toDouble()).put("saturation", saturation.toDouble())
            .put("highlights", highlights.toDouble()).put("shadows", shadows.toDouble())
            .put("black_point", blackPoint.toDouble()).put("white_point", whitePoint.toDouble())
            .put("vignette_amount", vignetteAmount.toDouble()).put("vignette_size", vignetteSize.toDouble())
            .put("vignette_feather", vignetteFeather.toDouble())
            .put("cb_shadow_temp", cbShadowTemp.toDouble()).put("cb_shadow_tint", cbShadowTint.toDouble())
            .put("cb_mid_temp", cbMidTemp.toDouble()).put("cb_mid_tint", cbMidTint.toDouble())
            .put("cb_high_temp", cbHighTemp.toDouble()).put("cb_high_tint", cbHighTint.toDouble())
            .put("camera_filter", cameraFilter)
            .put("overscan_active", overscanActive).put("overscan_format", overscanFormat)
            .put("overscan_mode", overscanMode).put("overscan_gate", overscanGate)
            .put("overscan_holes", overscanHoles).put("overscan_carrier", overscanCarrier)
            .put("overscan_edge_text", StockCatalog.edgeText(filmId, overscanFormat))
            .put("overscan_frame_number", overscanFrameNumber)
            .put("overscan_camera_seed", overscanCameraSeed)
            .put("overscan_frame_seed", overscanFrameSeed)
            .put("overscan_fog", overscanFog.toDouble()).put("overscan_leaks", overscanLeaks.toDouble())
            .put("overscan_f_number", overscanFNumber.toDouble())
            .put("date_imprint_active", dateImprintActive).put("date_imprint_text", dateImprintText)
            .put("date_imprint_style", dateImprintStyle)
            .put("date_imprint_placement", dateImprintPlacement)
            .put("date_imprint_corner", dateImprintCorner)
            .put("date_imprint_size", dateImprintSize.toDouble())
            .put("date_imprint_ev", dateImprintEv.toDouble())
            .put("date_imprint_inset_x", dateImprintInsetX.toDouble())
            .put("date_imprint_inset_y", dateImprintInsetY.toDouble())
            .put("date_imprint_data_text", dateImprintDataText)
        // Each preserved value is JSON text; JSONTokener.nextValue turns it back into a string,
        // number, boolean, JSONObject or JSONArray. For example, the text [1,2] becomes a
        // JSONArray. The keys lie outside knownFields by construction, so they never overwrite a
        // fixed key written above.
        preservedFields.forEach { (key, value) -> j.put(key, JSONTokener(value).nextValue()) }
        // For each nested section, non-null unreadable text wins over the typed value. Otherwise
        // the typed value is written only when it differs from its neutral default, so a default
        // recipe has no color_wheels key. put returns the JSONObject, so the elvis branch runs
        // only when the text is null.
        unreadableColorWheels?.let { j.put("color_wheels", JSONTokener(it).nextValue()) }
            ?: if (!colorWheels.isDefault) j.put("color_wheels", colorWheels.toJson()) else Unit
        // Same rule as for color_wheels: keep the raw text if there is one, else write the mixer
        // only when it is not neutral.
        unreadableChannelMixer?.let { j.put("channel_mixer", JSONTokener(it).nextValue()) }
            ?: if (!channelMixer.isNeutral) j.put("channel_mixer", channelMixer.toJson()) else Unit
        unreadableColorAdjustments?.let {
            // The stored text may be any JSON value, not only an object, so it is parsed back with
            // JSONTokener.
            j.put("color_adjustments", JSONTokener(it).nextValue())
        } ?: if (!colorAdjustments.isNeutral) j.put("color_adjustments", colorAdjustments.toJson()) else Unit
        // Tone-curve text only ever comes from a JSONObject's toString, so JSONObject(it) is
        // enough to rebuild it.
        unreadableToneCurves?.let { j.put("tone_curves", JSONObject(it)) }
            ?: if (!toneCurves.isDefault) j.put("tone_curves", toneCurves.toJson()) else Unit
        // The caller receives a new JSONObject it may change freely; no field of this instance
        // refers to it.
        return j
    }

    /** Independent copy made by a JSON round trip, sharing no mutable state. */
    fun copy(): EditorParams = fromJson(toJson())

    /** Takes the whole recipe from [source] except the spatial state (crop + turns/flips/rotation)
     *  and the preserved fields, which this instance keeps. */
    fun copySettingsFrom(source: EditorParams) {
        // Working on a fresh copy means the overrides below never touch source, and source may
        // even be this same instance.
        val carried = source.copy()
        // The preserved map and the spatial fields are set on the copy from this instance first,
        // so the bulk copy writes this instance's own values back.
        carried.preservedFields = preservedFields
        carried.cropX = cropX; carried.cropY = cropY; carried.cropW = cropW; carried.cropH = cropH
        carried.quarterTurns = quarterTurns; carried.flipH = flipH
        carried.flipV = flipV; carried.rotationDeg = rotationDeg
        // Values are assigned into this existing instance rather than replacing it, so Compose
        // readers holding this object see the new settings.
        copyAllFrom(carried)
    }

    /**
     * Assigns p's values onto this instance one field at a time, and each assignment is a snapshot
     * write. preservedFields and the nested settings objects are assigned by reference, not
     * cloned, which is why copySettingsFrom hands in a fresh copy.
     */
    private fun copyAllFrom(p: EditorParams) {
        preservedFields = p.preservedFields; filmId = p.filmId; paperId = p.paperId
        exposureEv = p.exposureEv; smartDevelopStyle = p.smartDevelopStyle
        smartDevelopSummary = p.smartDevelopSummary; smartDevelopVersion = p.smartDevelopVersion
        autoExposureMethod = p.autoExposureMethod
        autoExposure = p.autoExposure; filmFormatMm = p.filmFormatMm
        cameraWbKelvin = p.cameraWbKelvin; cameraWbTint = p.cameraWbTint
        cameraWbCustom = p.cameraWbCustom
        sceneLatitudeActive = p.sceneLatitudeActive; sceneLatitudeNorm = p.sceneLatitudeNorm
        sceneLatitudeHighlightKnee = p.sceneLatitudeHighlightKnee
        sceneLatitudeHighlightRoom = p.sceneLatitudeHighlightRoom
        sceneLatitudeShadowKnee = p.sceneLatitudeShadowKnee
        sceneLatitudeShadowRoom = p.sceneLatitudeShadowRoom
        sceneLatitudeRolloff = p.sceneLatitudeRolloff; sceneLatitudeMaxLift = p.sceneLatitudeMaxLift
        printExposure = p.printExposure; mFilterShift = p.mFilterShift; yFilterShift = p.yFilterShift
        grainActive = p.grainActive; grainAmount = p.grainAmount; grainLayered = p.grainLayered
        halationActive = p.halationActive; halationAmount = p.halationAmount
        halationScatterAmount = p.halationScatterAmount; halationBoostEv = p.halationBoostEv
        antihalationRemoved = p.antihalationRemoved
        halationModelVersion = p.halationModelVersion; halationHeadroomEv = p.halationHeadroomEv
        dirCouplersActive = p.dirCouplersActive; dirCouplersAmount = p.dirCouplersAmount
        glareActive = p.glareActive; glareAmount = p.glareAmount; preflashExposure = p.preflashExposure
        extendedDynamicRange = p.extendedDynamicRange
        // The spatial fields are copied too. When called from copySettingsFrom, p already carries
        // this instance's own spatial values.
        quarterTurns = p.quarterTurns; flipH = p.flipH; flipV = p.flipV
        rotationDeg = p.rotationDeg; cropX = p.cropX; cropY = p.cropY; cropW = p.cropW; cropH = p.cropH
        temperature = p.temperature; tint = p.tint; gradeExposure = p.gradeExposure
        contrast = p.contrast; brightness = p.brightness; saturation = p.saturation
        highlights = p.highlights; shadows = p.shadows; blackPoint = p.blackPoint
        whitePoint = p.whitePoint; colorAdjustments = p.colorAdjustments
        // Unreadable text is copied alongside each typed value, so toJson keeps writing the same
        // section after the copy.
        unreadableColorAdjustments = p.unreadableColorAdjustments
        channelMixer = p.channelMixer
        unreadableChannelMixer = p.unreadableChannelMixer
        colorWheels = p.colorWheels; unreadableColorWheels = p.unreadableColorWheels
        toneCurves = p.toneCurves; unreadableToneCurves = p.unreadableToneCurves; vignetteAmount = p.vignetteAmount
        vignetteSize = p.vignetteSize; vignetteFeather = p.vignetteFeather
        cbShadowTemp = p.cbShadowTemp; cbShadowTint = p.cbShadowTint
        cbMidTemp = p.cbMidTemp; cbMidTint = p.cbMidTint; cbHighTemp = p.cbHighTemp
        cbHighTint = p.cbHighTint; cameraFilter = p.cameraFilter
        overscanActive = p.overscanActive; overscanFormat = p.overscanFormat
        overscanMode = p.overscanMode; overscanGate = p.overscanGate
        overscanHoles = p.overscanHoles; overscanCarrier = p.overscanCarrier
        // Copied like the rest, though neither JSON builder reads it.
        overscanEdgeText = p.overscanEdgeText; overscanFrameNumber = p.overscanFrameNumber
        overscanCameraSeed = p.overscanCameraSeed; overscanFrameSeed = p.overscanFrameSeed
        overscanFog = p.overscanFog; overscanLeaks = p.overscanLeaks
        overscanFNumber = p.overscanFNumber
        dateImprintActive = p.dateImprintActive; dateImprintText = p.dateImprintText
        dateImprintStyle = p.dateImprintStyle; dateImprintPlacement = p.dateImprintPlacement
        dateImprintCorner = p.dateImprintCorner; dateImprintSize = p.dateImprintSize
        dateImprintEv = p.dateImprintEv
        dateImprintInsetX = p.dateImprintInsetX; dateImprintInsetY = p.dateImprintInsetY
        dateImprintDataText = p.dateImprintDataText
    }

    /**
     * Builds the engine JSON shared by openJson and deltaJson. Unlike toJson, it uses geometry_*
     * names, scales grain per stock, and derives scan_film, EDR, sublayers and edge text from
     * StockCatalog. It leaves out smart-develop, camera white balance, grade, nested sections,
     * vignette and colour balance.
     */
    private fun baseJson(srcW: Int, srcH: Int): JSONObject {
        // With overscan on, the crop is the centred rect matching the gate aspect of the source.
        val fittedCrop = if (overscanActive)
            // fittedCrop is read below by index as x, y, width and height (indices 0 to 3). In
            // both branches, the user's crop fields are left unchanged.
            computeCenteredCropByAspect(
                overscanGateAspect(overscanFormat, srcW, srcH),
                srcW,
                srcH,
            )
        else floatArrayOf(cropX, cropY, cropW, cropH)
        // Grain example: 1.5 on kodak_tri_x_400 gives 1.5 × 1.70 = 2.55, sent as 2.0, and 1 on
        // kodak_tmax_100 gives 0.74. filter_shift_scale is always 40.0. Sublayers are true only
        // when grain is on, layering is on and the film is not mono. EDR example: flag on with
        // colour paper but a positive film sends false.
        val j = JSONObject()
            .put("film_stock", filmId).put("print_stock", paperId)
            .put("exposure_compensation_ev", exposureEv.toDouble())
            .put("auto_exposure_method", autoExposureMethod).put("auto_exposure", autoExposure)
            .put("film_format_mm", filmFormatMm.toDouble())
            .put("scene_latitude_active", sceneLatitudeActive)
            .put("scene_latitude_norm", sceneLatitudeNorm)
            .put("scene_latitude_highlight_knee", sceneLatitudeHighlightKnee.toDouble())
            .put("scene_latitude_highlight_room", sceneLatitudeHighlightRoom.toDouble())
            .put("scene_latitude_shadow_knee", sceneLatitudeShadowKnee.toDouble())
            .put("scene_latitude_shadow_room", sceneLatitudeShadowRoom.toDouble())
            .put("scene_latitude_rolloff", sceneLatitudeRolloff.toDouble())
            .put("scene_latitude_max_lift", sceneLatitudeMaxLift.toDouble())
            .put("print_exposure", printExposure.toDouble())
            .put("m_filter_shift", mFilterShift.toDouble()).put("y_filter_shift", yFilterShift.toDouble())
            .put("filter_shift_scale", 40.0)
            // Grain amount is scaled by the stock's own grain and clamped to 0..2.
            .put("grain_active", grainActive)
            .put(
                "grain_amount",
                (grainAmount * ownGrain(filmId)).coerceIn(0f, 2f).toDouble(),
            )
            .put(
                "grain_sublayers_active",
                grainActive && grainLayered && !StockCatalog.isMonochrome(filmId),
            )
            .put("scan_film", StockCatalog.isPositive(filmId))
            .put("halation_active", halationActive).put("halation_amount", halationAmount.toDouble())
            .put("halation_scatter_amount", halationScatterAmount.toDouble())
            .put("halation_boost_ev", halationBoostEv.toDouble())
            .put("halation_model_version", halationModelVersion)
            .put("halation_headroom_ev", halationHeadroomEv.toDouble())
            .put("antihalation_removed", antihalationRemoved)
            .put("dir_couplers_active", dirCouplersActive).put("dir_couplers_amount", dirCouplersAmount.toDouble())
            .put("glare_active", glareActive).put("glare_amount", glareAmount.toDouble())
            .put("preflash_exposure", preflashExposure.toDouble())
            // EDR only with a colour paper and a negative film stock.
            .put(
                "extended_dynamic_range",
                extendedDynamicRange &&
                    !StockCatalog.isMonochrome(paperId) &&
                    !StockCatalog.isPositive(filmId),
            )
            .put("geometry_quarter_turns", quarterTurns)
            .put("geometry_flip_h", flipH).put("geometry_flip_v", flipV)
            .put("geometry_rotation_deg", rotationDeg.toDouble())
            .put("geometry_crop_x", fittedCrop[0].toDouble()).put("geometry_crop_y", fittedCrop[1].toDouble())
            .put("geometry_crop_w", fittedCrop[2].toDouble()).put("geometry_crop_h", fittedCrop[3].toDouble())
            .put("camera_filter", cameraFilter)
            .put("overscan_active", overscanActive)
            .put("overscan_format", overscanFormat)
            .put("overscan_mode", overscanMode)
            .put("overscan_gate", overscanGate)
            .put("overscan_holes", overscanHoles)
            .put("overscan_carrier", overscanCarrier)
            // Edge text is derived from the stock catalogue, not taken from [overscanEdgeText].
            .put("overscan_edge_text", StockCatalog.edgeText(filmId, overscanFormat))
            .put("overscan_frame_number", overscanFrameNumber)
            .put("overscan_camera_seed", overscanCameraSeed)
            .put("overscan_frame_seed", overscanFrameSeed)
            .put("overscan_fog", overscanFog.toDouble())
            .put("overscan_leaks", overscanLeaks.toDouble())
            .put("overscan_f_number", overscanFNumber.toDouble())
            // The "data" style sends its own text as the visible imprint text.
            .put("date_imprint_active", dateImprintActive)
            .put(
                "date_imprint_text",
                if (dateImprintStyle == "data") dateImprintDataText else dateImprintText,
            )
            .put("date_imprint_style", dateImprintStyle)
            .put("date_imprint_placement", dateImprintPlacement)
            .put("date_imprint_corner", dateImprintCorner)
            .put("date_imprint_size", dateImprintSize.toDouble())
            .put("date_imprint_ev", dateImprintEv.toDouble())
            .put("date_imprint_inset_x", dateImprintInsetX.toDouble())
            .put("date_imprint_inset_y", dateImprintInsetY.toDouble())
            .put("date_imprint_data_text", dateImprintDataText)
        // Mono film on mono paper: neutral filter stops (0, 0, 68).
        if (StockCatalog.isMonochrome(filmId) && StockCatalog.isMonochrome(paperId)) {
            // These keys are added only for a mono film with mono paper; for any other pairing
            // they are absent rather than zero.
            j.put("c_filter_neutral", 0.0).put("m_filter_neutral", 0.0).put("y_filter_neutral", 68.0)
        }
        // openJson adds the colour-space keys to this object before serialising, and deltaJson
        // serialises it as is.
        return j
    }

    /**
     * The parsing side: per-stock grain factors, fromJson, and the lazily built key set that tells
     * known keys from ones to preserve.
     */
    companion object {
        // Per-stock grain multiplier; 1 for stocks not listed.
        fun ownGrain(stock: String): Float = when (stock) {
            "kodak_tmax_100" -> 0.74f
            "kodak_tri_x_400" -> 1.70f
            "ilford_hp5_plus_400" -> 1.49f
            "fujifilm_neopan_acros_100_ii" -> 0.64f
            else -> 1f
        }

        /**
         * Starts from a fresh instance, so any missing key leaves its field at a default. The opt
         * fallbacks repeat the field initialisers, except that filmId and paperId reuse p's own
         * defaults.
         */
        fun fromJson(json: JSONObject): EditorParams {
            // Runs before any key is read or any field is set, so whatever it does to json happens
            // before parsing starts.
            HalationModel.requireReadable(json)
            val p = EditorParams()
            // The first read of knownFields builds a default EditorParams and calls its toJson.
            val known = knownFields
            // Wrapping the value in a one-element JSONArray and dropping the outer brackets gives
            // the value's JSON text, with strings quoted and escaped. For example, 5 gives [5] and
            // then 5, and the string a gives ["a"] and then "a" with quotes. toJson reverses this
            // with JSONTokener.
            p.preservedFields = json.keys().asSequence().filterNot { it in known }.associateWith { key ->
                JSONArray().put(json.get(key)).toString().substring(1).dropLast(1)
            }
            // optString coerces non-string values to their text and falls back to the given
            // default only when the key is missing.
            p.filmId = json.optString("film_stock", p.filmId); p.paperId = json.optString("print_stock", p.paperId)
            p.smartDevelopStyle = json.optString("smart_develop_style", "")
            p.smartDevelopSummary = json.optString("smart_develop_summary", "")
            p.smartDevelopVersion = json.optInt("smart_develop_version", 0)
            // optDouble coerces numeric strings and falls back to the default when the key is
            // missing or not a number.
            p.exposureEv = json.optDouble("exposure_compensation_ev", 0.0).toFloat()
            p.autoExposureMethod = json.optString("auto_exposure_method", "balanced")
            p.autoExposure = json.optBoolean("auto_exposure", true); p.filmFormatMm = json.optDouble("film_format_mm", 36.0).toFloat()
            p.cameraWbKelvin = json.optDouble("camera_wb_kelvin", 5500.0).toFloat()
            p.cameraWbTint = json.optDouble("camera_wb_tint", 0.0).toFloat()
            p.cameraWbCustom = json.optBoolean("camera_wb_custom", false)
            p.sceneLatitudeActive = json.optBoolean("scene_latitude_active", false)
            p.sceneLatitudeNorm = json.optString("scene_latitude_norm", "power")
            p.sceneLatitudeHighlightKnee = json.optDouble("scene_latitude_highlight_knee", 2.0).toFloat()
            p.sceneLatitudeHighlightRoom = json.optDouble("scene_latitude_highlight_room", 0.0).toFloat()
            p.sceneLatitudeShadowKnee = json.optDouble("scene_latitude_shadow_knee", -2.0).toFloat()
            p.sceneLatitudeShadowRoom = json.optDouble("scene_latitude_shadow_room", 0.0).toFloat()
            p.sceneLatitudeRolloff = json.optDouble("scene_latitude_rolloff", 2.0).toFloat()
            p.sceneLatitudeMaxLift = json.optDouble("scene_latitude_max_lift", 4.0).toFloat()
            p.printExposure = json.optDouble("print_exposure", 1.0).toFloat()
            p.mFilterShift = json.optDouble("m_filter_shift", 0.0).toFloat(); p.yFilterShift = json.optDouble("y_filter_shift", 0.0).toFloat()
            // Out-of-range grain is clamped on load: 3.2 is stored as 2.0, and -1 as 0.
            p.grainActive = json.optBoolean("grain_active", true); p.grainAmount = json.optDouble("grain_amount", 1.0).toFloat().coerceIn(0f, 2f)
            p.grainLayered = json.optBoolean("grain_layered", true)
            p.halationActive = json.optBoolean("halation_active", true); p.halationAmount = json.optDouble("halation_amount", 1.0).toFloat()
            // A scatter of 1.4 is stored as 1.0. The boost clamps the same way to 0..8, so 10
            // becomes 8.
            p.halationScatterAmount = json.optDouble("halation_scatter_amount", 1.0).toFloat().coerceIn(0f, 1f)
            p.halationBoostEv = json.optDouble("halation_boost_ev", 0.0).toFloat().coerceIn(0f, 8f)
            p.halationModelVersion = json.optInt("halation_model_version", HalationModel.CLASSIC.version)
            p.halationHeadroomEv = json.optDouble("halation_headroom_ev", 4.0).toFloat()
            p.antihalationRemoved = json.optBoolean("antihalation_removed", false)
            // Coupler amount is limited to 0..1.5, so 2.0 loads as 1.5.
            p.dirCouplersActive = json.optBoolean("dir_couplers_active", true); p.dirCouplersAmount = json.optDouble("dir_couplers_amount", 1.0).toFloat().coerceIn(0f, 1.5f)
            // Out-of-range values are clamped.
            p.glareActive = json.optBoolean("glare_active", true)
            // Glare is limited to 0..30, so 45 loads as 30.
            p.glareAmount = json.optDouble("glare_amount", 1.0).toFloat().coerceIn(0f, 30f)
            // Preflash is limited to 0..0.03, so 0.05 loads as 0.03.
            p.preflashExposure = json.optDouble("preflash_exposure", 0.0).toFloat().coerceIn(0f, 0.03f)
            p.extendedDynamicRange = json.optBoolean("extended_dynamic_range", false)
            // Quarter turns are taken as read.
            p.quarterTurns = json.optInt("quarter_turns", 0); p.flipH = json.optBoolean("flip_h", false)
            p.flipV = json.optBoolean("flip_v", false); p.rotationDeg = json.optDouble("rotation_deg", 0.0).toFloat()
            // Missing crop keys fall back to the full-frame rect 0, 0, 1, 1.
            p.cropX = json.optDouble("crop_x", 0.0).toFloat(); p.cropY = json.optDouble("crop_y", 0.0).toFloat()
            p.cropW = json.optDouble("crop_w", 1.0).toFloat(); p.cropH = json.optDouble("crop_h", 1.0).toFloat()
            p.temperature = json.optDouble("temperature", 0.0).toFloat(); p.tint = json.optDouble("tint", 0.0).toFloat()
            p.gradeExposure = json.optDouble("grade_exposure", 0.0).toFloat(); p.contrast = json.optDouble("contrast", 0.0).toFloat()
            p.brightness = json.optDouble("brightness", 0.0).toFloat(); p.saturation = json.optDouble("saturation", 0.0).toFloat()
            p.highlights = json.optDouble("highlights", 0.0).toFloat(); p.shadows = json.optDouble("shadows", 0.0).toFloat()
            p.blackPoint = json.optDouble("black_point", 0.0).toFloat(); p.whitePoint = json.optDouble("white_point", 0.0).toFloat()
            // The cast throws ClassCastException for a non-object value such as an array or
            // string, and any exception from ColorWheels.fromJson is caught the same way. On
            // failure the raw value is kept as JSON text and the typed field falls back to
            // neutral, so toJson writes the original back.
            if (json.has("color_wheels")) {
                val raw = json.get("color_wheels")
                p.colorWheels = try {
                    ColorWheels.fromJson(raw as JSONObject)
                } catch (_: Exception) {
                    p.unreadableColorWheels = JSONArray().put(raw).toString().substring(1).dropLast(1)
                    ColorWheels.NEUTRAL
                }
            }
            // Same parse-or-keep-text pattern as color_wheels, falling back to the identity mixer.
            if (json.has("channel_mixer")) {
                val raw = json.get("channel_mixer")
                p.channelMixer = try {
                    ChannelMixer.fromJson(raw as JSONObject)
                } catch (_: Exception) {
                    p.unreadableChannelMixer = JSONArray().put(raw).toString().substring(1).dropLast(1)
                    ChannelMixer.IDENTITY
                }
            }
            // Same pattern again, falling back to the neutral adjustments.
            if (json.has("color_adjustments")) {
                val raw = json.get("color_adjustments")
                p.colorAdjustments = try {
                    ColorAdjustments.fromJson(raw as JSONObject)
                } catch (_: Exception) {
                    p.unreadableColorAdjustments =
                        JSONArray().put(raw).toString().substring(1).dropLast(1)
                    ColorAdjustments.NEUTRAL
                }
            }
            // optJSONObject returns null both for a missing key and for a non-object value, and
            // ToneCurves.fromJson is called in either case. Only an object's text can be kept as
            // unreadableToneCurves; for a null raw value it stays null.
            val rawToneCurves = json.optJSONObject("tone_curves")
            p.toneCurves = try {
                ToneCurves.fromJson(rawToneCurves)
            } catch (_: Exception) {
                p.unreadableToneCurves = rawToneCurves?.toString()
                ToneCurves.IDENTITY
            }
            // Vignette values are clamped to 0..100, so 120 loads as 100.
            p.vignetteAmount = json.optDouble("vignette_amount", 0.0).toFloat().coerceIn(0f, 100f)
            p.vignetteSize = json.optDouble("vignette_size", 50.0).toFloat().coerceIn(0f, 100f)
            p.vignetteFeather = json.optDouble("vignette_feather", 70.0).toFloat().coerceIn(0f, 100f)
            // Colour balance values are read without clamping; 0 is neutral.
            p.cbShadowTemp = json.optDouble("cb_shadow_temp", 0.0).toFloat(); p.cbShadowTint = json.optDouble("cb_shadow_tint", 0.0).toFloat()
            p.cbMidTemp = json.optDouble("cb_mid_temp", 0.0).toFloat(); p.cbMidTint = json.optDouble("cb_mid_tint", 0.0).toFloat()
            p.cbHighTemp = json.optDouble("cb_high_temp", 0.0).toFloat(); p.cbHighTint = json.optDouble("cb_high_tint", 0.0).toFloat()
            // An empty string means no camera filter.
            p.cameraFilter = json.optString("camera_filter", "")
            p.overscanActive = json.optBoolean("overscan_active", false)
            p.overscanFormat = json.optString("overscan_format", "135")
            p.overscanMode = json.optString("overscan_mode", "strip")
            p.overscanGate = json.optString("overscan_gate", "auto")
            p.overscanHoles = json.optString("overscan_holes", "white")
            p.overscanCarrier = json.optString("overscan_carrier", "none")
            // Loaded into state, but both builders send the catalogue edge text instead of this
            // field.
            p.overscanEdgeText = json.optString("overscan_edge_text", "KODAK PORTRA 400")
            p.overscanFrameNumber = json.optInt("overscan_frame_number", 0)
            p.overscanCameraSeed = json.optInt("overscan_camera_seed", 1)
            p.overscanFrameSeed = json.optInt("overscan_frame_seed", 1)
            p.overscanFog = json.optDouble("overscan_fog", 1.0).toFloat()
            p.overscanLeaks = json.optDouble("overscan_leaks", 0.0).toFloat()
            p.overscanFNumber = json.optDouble("overscan_f_number", 0.0).toFloat()
            p.dateImprintActive = json.optBoolean("date_imprint_active", false)
            p.dateImprintText = json.optString("date_imprint_text", "")
            // Any string is accepted here; only "data" changes what baseJson sends as the imprint
            // text.
            p.dateImprintStyle = json.optString("date_imprint_style", "lcd")
            p.dateImprintPlacement = json.optString("date_imprint_placement", "frame")
            p.dateImprintCorner = json.optString("date_imprint_corner", "br")
            p.dateImprintSize = json.optDouble("date_imprint_size", 1.0).toFloat()
            p.dateImprintEv = json.optDouble("date_imprint_ev", 3.5).toFloat()
            p.dateImprintInsetX = json.optDouble("date_imprint_inset_x", 3.0).toFloat()
            p.dateImprintInsetY = json.optDouble("date_imprint_inset_y", 2.4).toFloat()
            p.dateImprintDataText = json.optString("date_imprint_data_text", "")
            // The returned instance shares no JSON objects with json; preserved and unreadable
            // values are held as strings.
            return p
        }

        /** Keys written by a default [toJson] plus the optional nested sections; any other key
         *  read by [fromJson] is preserved verbatim. */
        private val knownFields: Set<String> by lazy {
            // The set holds only keys that a default toJson writes unconditionally, plus the four
            // nested section names, which a default instance leaves out. Any key added to toJson's
            // fixed list therefore becomes known automatically and stops being preserved.
            EditorParams().toJson().keys().asSequence().toSet() +
                setOf("tone_curves", "color_adjustments", "channel_mixer", "color_wheels")
        }
    }
}
