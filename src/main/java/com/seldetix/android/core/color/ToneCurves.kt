/*
 * Holds one tone curve per channel in a list ordered by channel ordinal, and converts it to and
 * from versioned JSON or a packed float lookup table. Edits go through with, which copies the list
 * into a new instance.
 */
package com.seldetix.android.core.color

import org.json.JSONArray
import org.json.JSONObject

/** Immutable per-channel tone curves. */
class ToneCurves private constructor(
    private val rows: List<ToneCurve>,
) {
    val isIdentity: Boolean = rows.all { it.isIdentity }
    /**
     * Stricter than isIdentity: each curve must equal ToneCurve.IDENTITY, not merely report itself
     * as identity.
     */
    val isDefault: Boolean = rows.all { it == ToneCurve.IDENTITY }

    companion object {
        const val TABLE_SIZE = 1025
        val IDENTITY = ToneCurves(List(5) { ToneCurve.IDENTITY })

        fun fromJson(json: JSONObject?): ToneCurves {
            if (json == null) return IDENTITY
            // Any version other than 1 throws IllegalArgumentException; a missing version key
            // makes getInt throw JSONException.
            require(json.getInt("version") == 1) { "Unsupported curve version" }
            return ToneCurves(CurveChannel.entries.map { channel ->
                val points = json.optJSONArray(channel.key) ?: return@map ToneCurve.IDENTITY
                ToneCurve.of((0 until points.length()).map { i ->
                    val point = points.getJSONArray(i)
                    CurvePoint(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
                })
            })
        }
    }

    /**
     * Indexing by ordinal matches the rows because fromJson builds them in CurveChannel.entries
     * order.
     */
    operator fun get(channel: CurveChannel): ToneCurve = rows[channel.ordinal]

    fun with(channel: CurveChannel, curve: ToneCurve): ToneCurves =
        ToneCurves(rows.mapIndexed { i, current -> if (i == channel.ordinal) curve else current })

    /** Packed per-channel lookup tables of [TABLE_SIZE] entries each, sampled over 0..1. */
    fun table(): FloatArray = FloatArray(TABLE_SIZE * 5) { index ->
        rows[index / TABLE_SIZE].evaluate((index % TABLE_SIZE) / (TABLE_SIZE - 1f))
    }

    fun toJson(): JSONObject = JSONObject().put("version", 1).apply {
        CurveChannel.entries.forEach { channel ->
            put(channel.key, JSONArray().apply {
                this@ToneCurves[channel].points.forEach { point ->
                    put(JSONArray().put(point.x).put(point.y))
                }
            })
        }
    }

    override fun equals(other: Any?): Boolean = other is ToneCurves && rows == other.rows
    override fun hashCode(): Int = rows.hashCode()
}
