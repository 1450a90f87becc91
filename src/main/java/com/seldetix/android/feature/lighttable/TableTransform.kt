package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.TablePlacement

/** Rotation, scale and mirroring of one placed photo as the placement sheet edits them. */
internal data class TableTransform(val rotationDegrees: Float, val scale: Float, val flipped: Boolean) {
    companion object {
        const val MIN_SCALE = 0.25f
        const val MAX_SCALE = 4f
    }
}

// A member's stored size is scale 1; the sheet scales from it.
internal val TablePlacement.transform: TableTransform get() = TableTransform(rotation, 1f, flipped)

// A draft photo has no member yet; its rotation is all the draft canvas keeps for it.
internal fun FilmCanvasState.placement(key: String): TableTransform =
    members.firstOrNull { it.id == key }?.transform ?: TableTransform(rotations[key] ?: 0f, 1f, false)
