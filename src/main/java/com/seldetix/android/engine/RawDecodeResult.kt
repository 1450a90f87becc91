/*
 * Carries decoded linear ProPhoto float pixels, image size, and camera and lens metadata.
 */
package com.seldetix.android.engine

class RawDecodeResult(
    val width: Int, val height: Int,
    val linearProPhoto: FloatArray,      // linear, ProPhoto primaries
    val make: String, val model: String,
    val lens: String, val focal: Float,
    val camMul: FloatArray, val camXyz: FloatArray
)
