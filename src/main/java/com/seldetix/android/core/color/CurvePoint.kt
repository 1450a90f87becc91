package com.seldetix.android.core.color

/** One control point of a [ToneCurve]: input tone [x] to output tone [y], both in `[0, 1]`. */
data class CurvePoint(val x: Float, val y: Float)
