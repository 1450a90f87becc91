package com.seldetix.android.core.model

import kotlin.math.roundToInt

/**
 * sourceEdge throws NoSuchElementException when no placement matches the uri; rgbaBytes multiplies
 * as Long, e.g. 2400 by 1600 gives 15,360,000.
 */
data class TableExportPlan(
    val request: TableExportRequest,
    val items: List<TablePlacement>,
    val region: TableBox,
    val width: Int,
    val height: Int,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val margin: Float,
    val heading: Float,
    val span: Float,
) {
    // Four bytes per pixel.
    val rgbaBytes: Long get() = width.toLong() * height.toLong() * 4

    // Largest scaled edge among the placements of this source, at least 1, plus 2.
    fun sourceEdge(uri: String): Int = items
        .filter { it.source.uri == uri }
        .maxOf { (maxOf(it.width, it.height) * scale).roundToInt().coerceAtLeast(1) + 2 }
}
