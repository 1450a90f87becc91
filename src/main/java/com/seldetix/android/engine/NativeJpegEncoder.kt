/*
 * Wraps a native JPEG encoder that reads from a file descriptor and writes to an OutputStream;
 * encode does not consult available itself.
 */
package com.seldetix.android.engine

import android.os.Build
import java.io.OutputStream

/** Native JPEG encoder, available on API 30+. */
object NativeJpegEncoder {
    init {
        System.loadLibrary("seldetix")
    }

    /**
     * Computed once; the SDK check short-circuits, so nativeAvailable runs only on API 30 or
     * later.
     */
    val available: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && nativeAvailable()
    }

    fun encode(fd: Int, width: Int, height: Int, quality: Int, output: OutputStream) {
        nativeEncode(fd, width, height, quality, output)
    }

    private external fun nativeAvailable(): Boolean
    private external fun nativeEncode(
        fd: Int,
        width: Int,
        height: Int,
        quality: Int,
        output: OutputStream,
    )
}
