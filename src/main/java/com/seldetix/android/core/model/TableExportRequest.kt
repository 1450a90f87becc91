/*
 * Turns a light-table scene and export options into a TableExportPlan. plan() validates the inputs
 * and builds each item's rotated corner polygon. It picks the source region from the given
 * viewport or from the union of item bounds, and keeps only the items touching that region. It
 * then sizes the raster to the paper ratio and derives the scale and offsets, raising exceptions
 * that carry short code strings on failure.
 */
package com.seldetix.android.core.model

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Request to render a light-table scene as a poster, contact sheet or table raster image. */
data class TableExportRequest(
    val scene: LightTableScene,
    val options: TableExportOptions,
    val viewport: TableBox? = null,
    val transmissionFade: Float = 18f,
) {
    /** Validates the request and computes the pixel size, scale and offsets of the export. */
    fun plan(): TableExportPlan {
        scene.validated()
        options.validated()
        require(transmissionFade.isFinite() && transmissionFade > 0f)
        check(scene.items.isNotEmpty()) { "TABLE_EXPORT_EMPTY" }

        // Corner polygons are keyed by item id; with duplicate ids the later item's polygon
        // replaces the earlier one.
        val corners = scene.items.associate { it.id to TableGeometry.corners(it.x, it.y, it.width, it.height, it.rotation) }
        val source =
            if (options.viewport) {
                requireNotNull(viewport).also { require(it.valid()) { "TABLE_EXPORT_EMPTY" } }
            } else {
                TableBox.union(corners.values.map { TableBox.around(it) })
            }
        check(source.valid()) { "TABLE_EXPORT_SPAN" }
        // Shifts polygons so the source's top-left becomes the origin, matching viewportRect,
        // which is built at (0,0).
        val local = corners.mapValues { (_, polygon) -> polygon.map { TablePoint(it.x - source.left, it.y - source.top) } }
        val viewportRect = TableGeometry.corners(0f, 0f, source.width, source.height, 0f)
        // An item stays if its bounding box overlaps the source; in viewport mode its polygon must
        // also share area above 1e-6 with the viewport, so items that only touch an edge are
        // dropped.
        val included = scene.items.filter { item ->
            TableBox.around(corners.getValue(item.id)).overlaps(source) &&
                (!options.viewport || TableGeometry.area(TableGeometry.intersect(local.getValue(item.id), viewportRect)) > 1e-6f)
        }
        check(included.isNotEmpty()) { "TABLE_EXPORT_EMPTY" }

        // Reserves scale with the longer source side: a 1000 by 600 source with labels and TABLE
        // shadows gets 24 for labels, 25 for shadows and a quiet margin of 60.
        val reference = max(source.width, source.height)
        val labelHeight = if (options.numbered) reference * 0.024f else 0f
        val shadowReserve = if (options.mode == TableOutputMode.TABLE && options.shadows) reference * 0.025f else 0f
        val quietArea = shadowReserve + reference * 0.035f
        val bounds =
            if (options.viewport) source
            else source.copy(bottom = source.bottom + labelHeight).expanded(shadowReserve)
        val heading = if (options.mode == TableOutputMode.POSTER && (options.title.isNotEmpty() || options.date.isNotEmpty())) reference * 0.14f else 0f
        val contentWidth = bounds.width + 2f * quietArea
        val contentHeight = bounds.height + 2f * quietArea + heading
        val ratio = when (options.paper) {
            TablePaper.LAYOUT -> contentWidth / contentHeight
            TablePaper.A4_PORTRAIT -> 1f / sqrt(2f)
            TablePaper.A4_LANDSCAPE -> sqrt(2f)
            TablePaper.SQUARE -> 1f
        }
        // The long edge goes to the wider dimension: longEdge 3000 on A4 portrait gives width
        // round(3000 × 0.7071) = 2121 and height 3000.
        val width = if (ratio >= 1f) options.longEdge else (options.longEdge * ratio).roundToInt()
        val height = if (ratio >= 1f) (options.longEdge / ratio).roundToInt() else options.longEdge
        // That 3000 by 2121 raster is 6,363,000 pixels, above MAX_PIXELS, so it fails with
        // TABLE_EXPORT_SPAN.
        check(width >= 64 && height >= 64 && width.toLong() * height <= MAX_PIXELS) { "TABLE_EXPORT_SPAN" }
        val scale = min(width / contentWidth, height / contentHeight)
        // At least one included item must render with its longer side at 8 pixels or more.
        check(included.any { max(it.width, it.height) * scale >= 8f }) { "TABLE_EXPORT_SPAN" }
        val drawPixels = included.sumOf { (it.width * it.height * scale * scale).toDouble() }
        check(drawPixels <= 96_000_000.0) { "TABLE_EXPORT_CAPACITY" }
        // Offsets centre the laid-out bounds and map source coordinates into them; vertically,
        // content starts heading * scale below the top of the centred block.
        return TableExportPlan(
            request = this,
            items = included,
            region = source,
            width = width,
            height = height,
            scale = scale,
            offsetX = (width - bounds.width * scale) / 2f - (bounds.left - source.left) * scale,
            offsetY = (height - (bounds.height + heading) * scale) / 2f + heading * scale - (bounds.top - source.top) * scale,
            margin = quietArea,
            heading = heading,
            span = reference,
        )
    }

    companion object {
        const val MAX_PIXELS = 6_000_000L
    }
}
