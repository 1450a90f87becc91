/*
 * Renders a TableExportPlan into a new ARGB_8888 bitmap: background, then heading, then each
 * placed item in list order, so later items sit on top. render sizes each item with fit and draws
 * its pixels through drawItem. In table mode it keeps the polygons of items already drawn, and
 * draws the parts of a new item that overlap them at an alpha derived from the overlap's
 * thickness. If anything throws, the bitmap is recycled before the exception is rethrown.
 */
package com.seldetix.android.data.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.seldetix.android.core.model.TableBox
import com.seldetix.android.core.model.TableExportPlan
import com.seldetix.android.core.model.TableGeometry
import com.seldetix.android.core.model.TableMaterial
import com.seldetix.android.core.model.TableOutputMode
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TablePoint

import kotlin.math.roundToInt

object TableComposition {

    /**
     * check runs once per item before its image is requested, so a throwing check stops the render
     * early; image may return null, which gives a placeholder rectangle.
     */
    fun render(
        plan: TableExportPlan,
        font: Typeface,
        check: () -> Unit = {},
        image: (TablePlacement) -> Bitmap?
    ): Bitmap {
        val result = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(result)
            val options = plan.request.options
            val table = options.mode == TableOutputMode.TABLE
            // Outside table mode light is always true, so only table mode follows the scene's
            // lightOn flag.
            val light = !table || plan.request.scene.lightOn

            if (!options.transparent) {
                if (table) {
                    canvas.drawColor(if (light) 0xFFF3F0E8.toInt() else 0xFF171819.toInt())
                    val paint = Paint()
                    paint.shader = RadialGradient(
                        plan.width * 0.5f,
                        plan.height * 0.4f,
                        maxOf(plan.width, plan.height) * 0.85f,
                        if (light) {
                            intArrayOf(0xFFFFFFF5.toInt(), 0xFFF0ECE2.toInt())
                        } else {
                            intArrayOf(0xFF22201D.toInt(), 0xFF121416.toInt())
                        },
                        null,
                        Shader.TileMode.CLAMP
                    )
                    canvas.drawRect(0f, 0f, plan.width.toFloat(), plan.height.toFloat(), paint)
                } else {
                    canvas.drawColor(
                        if (options.mode == TableOutputMode.POSTER) 0xFFF1EEE7.toInt() else 0xFFFFFFFF.toInt()
                    )
                }
            }
            // The heading is drawn before the translate and scale, so it works in raw bitmap
            // pixels.
            drawHeading(canvas, plan, font)

            canvas.translate(plan.offsetX, plan.offsetY)
            canvas.scale(plan.scale, plan.scale)
            // This save is taken after the transform, so restoring it later drops only the
            // viewport clip.
            val saved = canvas.save()
            if (options.viewport) {
                canvas.clipRect(0f, 0f, plan.region.width, plan.region.height)
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            if (table && !light) {
                // Dark table mode scales each RGB channel to 7.5% and keeps alpha, e.g. a red of
                // 200 becomes 15.
                paint.colorFilter = ColorMatrixColorFilter(
                    ColorMatrix(
                        floatArrayOf(
                            0.075f, 0f, 0f, 0f, 0f,
                            0f, 0.075f, 0f, 0f, 0f,
                            0f, 0f, 0.075f, 0f, 0f,
                            0f, 0f, 0f, 1f, 0f
                        )
                    )
                )
            }
            val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
            // Corner polygons of items already drawn, in region-relative coordinates, used to find
            // overlaps.
            val shapes = mutableListOf<List<TablePoint>>()
            plan.items.forEachIndexed { itemIndex, item ->
                check()
                val bitmap = image(item)
                // Item positions are shifted so the region's top-left becomes the origin, matching
                // the viewport clip.
                val fitted = item.copy(
                    x = item.x - plan.region.left,
                    y = item.y - plan.region.top
                )
                // Without a bitmap, the source's pixel size still sets the aspect ratio.
                val rect = fit(bitmap?.width ?: item.source.pixelWidth, bitmap?.height ?: item.source.pixelHeight, fitted)
                val corners = TableGeometry.corners(rect.left, rect.top, rect.width(), rect.height(), item.rotation)
                val covers = if (table) {
                    // Overlaps of 0.001 area or less are ignored, so items that only touch edges
                    // stay opaque.
                    shapes.mapNotNull { cover ->
                        TableGeometry.intersect(corners, cover).takeIf { TableGeometry.area(it) > 0.001f }
                    }
                } else {
                    emptyList()
                }
                val covered = Path()
                covers.forEach { cover -> covered.addPolygon(cover) }
                if (table && options.shadows) {
                    shadow.color = if (options.transparent) {
                        Color.argb(24, 0, 0, 0)
                    } else {
                        Color.argb(18, 0, 0, 0)
                    }
                    // Shadow sizes follow plan.span; a span of 1000 gives blur 9, dx 2 and dy 5.
                    shadow.setShadowLayer(
                        plan.span * 0.009f,
                        plan.span * 0.002f,
                        plan.span * 0.005f,
                        Color.argb(50, 0, 0, 0)
                    )
                    canvas.drawPath(
                        Path().also {
                            it.addPolygon(corners)
                        },
                        shadow
                    )
                }
                if (covers.isEmpty()) {
                    drawItem(canvas, plan, rect, item, paint, bitmap, 255)
                } else {
                    // Pixels outside the overlaps with earlier items are rendered opaque.
                    val save = canvas.save()
                    canvas.clipOutPath(covered)
                    drawItem(canvas, plan, rect, item, paint, bitmap, 255)
                    canvas.restoreToCount(save)

                    // Overlapping pixels are drawn with the transmission of the thickest overlap.
                    val coverSave = canvas.save()
                    canvas.clipPath(covered)
                    // Thickness is the shorter side of each overlap's bounding box, maxed over all
                    // overlaps; a 40 by 12 overlap gives 12.
                    val thickness = covers.maxOf { cover ->
                        TableBox.around(cover).let { box -> minOf(box.width, box.height) }
                    }
                    // A transmission of 0.6 gives alpha 153.
                    val alpha = (255 * TableMaterial.transmission(thickness, plan.request.transmissionFade)).roundToInt()
                    drawItem(canvas, plan, rect, item, paint, bitmap, alpha)
                    canvas.restoreToCount(coverSave)
                }
                // Added only after drawing, so an item is never compared with itself.
                shapes += corners

                if (options.numbered) {
                    val label = TableBox.around(corners)
                    // Labels are 1-based and padded to two digits (index 0 gives "01"), centred
                    // under the bounding box with the baseline 1.25 text sizes below it.
                    canvas.drawText(
                        (itemIndex + 1).toString().padStart(2, '0'),
                        (label.left + label.right) / 2,
                        label.bottom + Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            typeface = font
                            color = if (light) 0xFF242321.toInt() else 0xFFFFFFFF.toInt()
                            textSize = plan.span * 0.018f
                            textAlign = Paint.Align.CENTER
                        }.textSize * 1.25f,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            typeface = font
                            color = if (light) 0xFF242321.toInt() else 0xFFFFFFFF.toInt()
                            textSize = plan.span * 0.018f
                            textAlign = Paint.Align.CENTER
                        }
                    )
                }
            }
            canvas.restoreToCount(saved)
            return result
        } catch (problem: Throwable) {
            result.recycle()
            throw problem
        }
    }

    /**
     * Replaces the canvas matrix with identity and maps rect to bitmap pixels by hand, so rotation
     * and flip pivot on the item's on-screen centre; clips set earlier are kept.
     */
    private fun drawItem(
        canvas: Canvas,
        plan: TableExportPlan,
        rect: RectF,
        item: TablePlacement,
        paint: Paint,
        bitmap: Bitmap?,
        alpha: Int
    ) {
        val saved = canvas.save()
        canvas.setMatrix(Matrix())
        val target = RectF(
            plan.offsetX + rect.left * plan.scale,
            plan.offsetY + rect.top * plan.scale,
            plan.offsetX + rect.right * plan.scale,
            plan.offsetY + rect.bottom * plan.scale
        )
        canvas.rotate(item.rotation, target.centerX(), target.centerY())
        if (item.flipped) canvas.scale(-1f, 1f, target.centerX(), target.centerY())
        // The paint is shared by every item, so alpha must be set on each call.
        paint.alpha = alpha
        if (bitmap != null && !bitmap.isRecycled) {
            canvas.drawBitmap(bitmap, null, target, paint)
        } else {
            // Used when the bitmap is missing or already recycled.
            canvas.drawRect(target, Paint().apply { color = 0xFFD9D4CB.toInt() })
        }
        canvas.restoreToCount(saved)
    }

    /**
     * Fits a width by height image inside the item's box, keeping aspect ratio and centring it;
     * e.g. 400x200 into a 100x100 box gives scale 0.25 and a 100x50 rect offset 25 from the top.
     */
    fun fit(width: Int, height: Int, item: TablePlacement): RectF {
        // Non-positive sizes have no aspect ratio, so the whole box is returned.
        if (width <= 0 || height <= 0) {
            return RectF(item.x, item.y, item.x + item.width, item.y + item.height)
        }
        val scale = minOf(item.width / width, item.height / height)
        val content = width * scale
        val visible = height * scale
        return RectF(
            item.x + (item.width - content) / 2f,
            item.y + (item.height - visible) / 2f,
            item.x + (item.width + content) / 2f,
            item.y + (item.height + visible) / 2f
        )
    }

    /**
     * Adds the points as one closed polygon; an empty list adds nothing.
     */
    private fun Path.addPolygon(points: List<TablePoint>) {
        if (points.isEmpty()) {
            return
        }
        moveTo(points.first().x, points.first().y)
        points.drop(1).forEach { point -> lineTo(point.x, point.y) }
        close()
    }

    /**
     * plan.heading is the height of the heading band in plan units, placed directly above offsetY;
     * zero means no heading.
     */
    private fun drawHeading(canvas: Canvas, plan: TableExportPlan, font: Typeface) {
        val options = plan.request.options
        if (plan.heading == 0f) {
            return
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = font
            color = 0xFF242321.toInt()
            textSize = plan.span * plan.scale * 0.047f
        }
        val left = plan.offsetX
        val top = plan.offsetY - plan.heading * plan.scale
        if (options.title.isNotEmpty()) {
            // A negative offset counts as zero, so the margin never widens the space.
            val available = plan.width - 2 * left.coerceAtLeast(0f)
            // Shrinks the title by 5% per step until it fits or the size drops to 8 or below.
            while (paint.measureText(options.title) > available && paint.textSize > 8f) {
                paint.textSize *= 0.95f
            }
            canvas.drawText(options.title, left, top + paint.textSize, paint)
        }
        if (options.date.isNotEmpty()) {
            paint.textSize = plan.span * plan.scale * 0.021f
            paint.color = 0xFF68645D.toInt()
            // The date uses a smaller grey text with its baseline at 75% of the band's height.
            canvas.drawText(options.date, left, top + plan.heading * plan.scale * 0.75f, paint)
        }
    }
}
