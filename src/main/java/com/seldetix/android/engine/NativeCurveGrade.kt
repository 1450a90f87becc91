/*
 * Declares the native grading entry points. Each entry point reads a band of 16-bit input rows,
 * starting at row y and counting rows from an offset into the input array. It applies the uniform,
 * curve and colour arrays, plus an optional vignette and brightness buffer. The result is either
 * float output or packed ARGB pixels with a histogram.
 */
package com.seldetix.android.engine

import java.nio.ByteBuffer

/** Native tone and curve grading. */
object NativeCurveGrade {
    /**
     * Loading the library on first access to the object binds the external functions; if loading
     * fails, object initialization throws and none of them can be called.
     */
    init {
        System.loadLibrary("seldetix")
    }

    external fun apply(
        input: ShortArray,
        offset: Int,
        width: Int,
        height: Int,
        y: Int,
        rows: Int,
        uniforms: FloatArray,
        curves: FloatArray,
        colors: FloatArray,
        vignette: FloatArray?,
        brightness: ByteBuffer?,
        output: FloatArray,
    )

    /** ARGB_8888 variant that also fills a histogram. */
    external fun applyArgb(
        input: ShortArray,
        offset: Int,
        width: Int,
        height: Int,
        y: Int,
        rows: Int,
        uniforms: FloatArray,
        curves: FloatArray,
        colors: FloatArray,
        vignette: FloatArray?,
        brightness: ByteBuffer?,
        output: IntArray,
        histogram: IntArray,
        scalarTone: Boolean,
    )

    /**
     * Fills the given ByteBuffer from the uniforms array in native code.
     */
    external fun prepareBrightness(uniforms: FloatArray, channels: ByteBuffer)
}
