/*
 * Owns a native render result and lends its RGBA16 rows to callers until closed.
 */
package com.seldetix.android.engine

import java.io.Closeable

/** Owning handle to a native RGBA16 render result. */
class NativeRenderResult(
    private var handle: Long,
    override val width: Int,
    override val height: Int,
) : Closeable, Rgba16Source {

    override fun readRows(y: Int, rows: Int, destination: ShortArray) {
        check(handle != 0L)
        // Long arithmetic avoids Int overflow; for width 100, y=10, rows=4 needs height at least
        // 14 and at least 1600 shorts.
        require(y >= 0 && rows > 0 && y.toLong() + rows <= height && destination.size >= width.toLong() * rows * 4)
        nativeReadRows(handle, y, rows, destination)
    }

    override fun close() {
        // Zeroing the handle makes repeated close a no-op and makes readRows fail its check.
        if (handle != 0L) {
            nativeRelease(handle)
            handle = 0L
        }
    }

    private external fun nativeReadRows(handle: Long, y: Int, rows: Int, destination: ShortArray)
    private external fun nativeRelease(handle: Long)
}
