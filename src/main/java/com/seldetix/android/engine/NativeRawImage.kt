package com.seldetix.android.engine

import java.io.Closeable

/**
 * Owning handle to a decoded raw image whose pixel data stays in native
 * memory.
 */
class NativeRawImage internal constructor(
    internal var handle: Long,
    var width: Int,
    var height: Int,
    val make: String,
    val model: String,
    val lens: String,
    val focal: Float,
    val camXyz: FloatArray,
) : Closeable {

    /**
     * Width and height come from the native result as [width, height] and may change here.
     */
    fun resize(maxLongEdge: Int) {
        check(handle != 0L)
        val out = nativeResize(handle, maxLongEdge)
        width = out[0]
        height = out[1]
    }

    /** Applies distortion, lateral chromatic aberration and vignetting correction. */
    fun correctLens(profile: LensProfile) {
        check(handle != 0L)
        nativeCorrectLens(
            handle,
            profile.distModel,
            profile.distTerms,
            profile.vigK,
            profile.tcaVr,
            profile.tcaVb,
        )
    }

    /** Copies the linear RGB pixels; only allowed for small images. */
    fun copySmallLinearRgb(): FloatArray {
        // The limit is 262,144 pixels, for example 512×512. The Long multiply keeps large sizes
        // from overflowing.
        check(handle != 0L && width.toLong() * height <= 262_144)
        return nativeCopySmallLinearRgb(handle)
    }

    /**
     * Zeroing the handle makes a second close do nothing, and later calls fail the handle check.
     */
    override fun close() {
        if (handle != 0L) {
            nativeRelease(handle)
            handle = 0L
        }
    }

    private external fun nativeResize(handle: Long, maxLongEdge: Int): IntArray
    private external fun nativeCorrectLens(
        handle: Long,
        model: String,
        distTerms: FloatArray,
        vigK: FloatArray,
        tcaVr: Float,
        tcaVb: Float,
    )
    private external fun nativeCopySmallLinearRgb(handle: Long): FloatArray
    private external fun nativeRelease(handle: Long)
}
