package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.CurvePoint
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.feature.editor.EditorViewModel
import kotlin.math.abs
import kotlin.math.sqrt

private fun DrawScope.drawCurveCanvas(
    model: EditorViewModel,
    gridColor: Color,
    axisColor: Color,
    curve: ToneCurve,
    curveColor: Color,
    pointColor: Color,
    channel: CurveChannel,
    selectedIndex: Int,
) {
    // The 18dp inset is larger than the 11dp selection halo, so points on the edges are not
    // clipped.
    val pad = 18.dp.toPx()
    val w = size.width - pad * 2
    val h = size.height - pad * 2
    model.histogram?.let { histogram ->
        // Channels without their own histogram use the average of red, green and blue
        val values = when (channel) {
            CurveChannel.RED -> histogram.r
            CurveChannel.GREEN -> histogram.g
            CurveChannel.BLUE -> histogram.b
            else -> IntArray(256) { i ->
                (histogram.r[i] + histogram.g[i] + histogram.b[i]) / 3
            }
        }
        // Coercing to at least 1 means an all-zero histogram divides by 1 rather than 0, so the
        // fill lies flat on the baseline.
        val maxValue = values.maxOrNull()?.coerceAtLeast(1) ?: 1
        val histPath = Path()
        histPath.moveTo(pad, pad + h)
        values.indices.forEach { i ->
            val x = pad + i * w / 255f
            // The square root lifts small bins and flattens peaks, and 0.85 leaves headroom at the
            // top. For example, a bin at a quarter of the maximum gives sqrt(0.25) = 0.5, drawn at
            // 0.425 of the height.
            val normalized = sqrt(values[i].toFloat() / maxValue)
            histPath.lineTo(x, pad + h - h * normalized * 0.85f)
        }
        histPath.lineTo(pad + w, pad + h)
        histPath.close()
        drawPath(histPath, curveColor.copy(alpha = 0.10f))
    }
    repeat(5) { i ->
        val t = i / 4f
        drawLine(
            if (i == 0 || i == 4) gridColor.copy(alpha = 0.75f) else gridColor.copy(alpha = 0.35f),
            Offset(pad + w * t, pad), Offset(pad + w * t, pad + h), strokeWidth = 1.dp.toPx()
        )
        drawLine(
            if (i == 0 || i == 4) gridColor.copy(alpha = 0.75f) else gridColor.copy(alpha = 0.35f),
            Offset(pad, pad + h * t), Offset(pad + w, pad + h * t), strokeWidth = 1.dp.toPx()
        )
    }
    drawLine(
        axisColor.copy(alpha = 0.35f),
        Offset(pad, pad + h),
        Offset(pad + w, pad),
        strokeWidth = 1.dp.toPx()
    )
    val curvePath = Path()
    // With 257 samples at steps of 1/256, both x = 0 and x = 1 are included.
    repeat(257) { i ->
        val x = i / 256f
        val y = curve.evaluate(x)
        val px = pad + x * w
        // Screen y grows downward, so the output is flipped: y = 1 draws at the top.
        val py = pad + h * (1f - y)
        if (i == 0) curvePath.moveTo(px, py) else curvePath.lineTo(px, py)
    }
    drawPath(curvePath, curveColor, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    // Guide markers are skipped where a control point already sits nearby
    listOf(0.25f, 0.5f, 0.75f).forEach { guideX ->
        if (curve.points.any { abs(it.x - guideX) < 0.04f }) return@forEach
        val center = Offset(pad + guideX * w, pad + h * (1f - curve.evaluate(guideX)))
        drawCircle(pointColor, radius = 5.dp.toPx(), center = center)
        drawCircle(curveColor.copy(alpha = 0.55f), radius = 5.dp.toPx(), center = center, style = Stroke(1.5.dp.toPx()))
    }
    curve.points.forEachIndexed { i, point ->
        val center = Offset(pad + point.x * w, pad + h * (1f - point.y))
        if (i == selectedIndex) drawCircle(curveColor.copy(alpha = 0.20f), radius = 11.dp.toPx(), center = center)
        drawCircle(if (i == selectedIndex) curveColor else pointColor, radius = 6.dp.toPx(), center = center)
        drawCircle(curveColor, radius = 6.dp.toPx(), center = center, style = Stroke(2.dp.toPx()))
    }
}

private fun moveCurvePointX(
    model: EditorViewModel,
    channel: CurveChannel,
    index: Int,
    point: CurvePoint,
    x: Float,
) {
    model.changeCurves(model.params.toneCurves.with(channel, model.params.toneCurves[channel].move(index, x, point.y)))
}

private fun moveCurvePointY(
    model: EditorViewModel,
    channel: CurveChannel,
    index: Int,
    point: CurvePoint,
    y: Float,
) {
    model.changeCurves(model.params.toneCurves.with(channel, model.params.toneCurves[channel].move(index, point.x, y)))
}

private fun removeCurvePoint(
    model: EditorViewModel,
    curves: ToneCurves,
    channel: CurveChannel,
    curve: ToneCurve,
    index: Int,
    selectedPointIndex: MutableIntState,
) {
    model.beginCurveEdit()
    model.changeCurves(curves.with(channel, curve.remove(index)))
    // Selection moves to the previous point, and stays at 0 when the first point is removed.
    selectedPointIndex.intValue = (index - 1).coerceAtLeast(0)
    model.finishCurveEdit()
}
