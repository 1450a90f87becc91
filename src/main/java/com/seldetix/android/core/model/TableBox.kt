/*
 * Axis-aligned float rectangle with derived size, validity and overlap checks, uniform growth, and
 * factories bounding points or boxes.
 */
package com.seldetix.android.core.model

data class TableBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    /**
     * Requires finite edges and strictly positive size, so left equal to right fails.
     */
    fun valid(): Boolean {
        val values = listOf(left, top, right, bottom)
        if (values.any { !it.isFinite() }) return false
        return width > 0 && height > 0
    }

    /**
     * Strict comparisons: boxes sharing only an edge do not overlap.
     */
    fun overlaps(other: TableBox): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top

    fun expanded(amount: Float): TableBox =
        TableBox(left - amount, top - amount, right + amount, bottom + amount)

    companion object {
        // Both factories throw NoSuchElementException on an empty list, since minOf needs an
        // element.
        fun around(points: List<TablePoint>): TableBox =
            TableBox(
                points.minOf { it.x },
                points.minOf { it.y },
                points.maxOf { it.x },
                points.maxOf { it.y },
            )

        fun union(boxes: List<TableBox>): TableBox =
            TableBox(
                boxes.minOf { it.left },
                boxes.minOf { it.top },
                boxes.maxOf { it.right },
                boxes.maxOf { it.bottom },
            )
    }
}
