/*
 * Renders a graded source into a new opaque ARGB_8888 bitmap, copying each strip to its starting
 * row. If grading or cancellation throws, the partial bitmap is recycled before the error
 * propagates.
 */
package com.seldetix.android.data.export

import android.graphics.Bitmap
import com.seldetix.android.engine.Grade
import com.seldetix.android.engine.Rgba16Source

internal object Rgba16Bitmap {
    fun convert(result: Rgba16Source, grade: Grade, checkCancelled: () -> Unit): Bitmap {
        val bitmap = Bitmap.createBitmap(result.width, result.height, Bitmap.Config.ARGB_8888)
        try { Rgba16Strips(result, grade).forEach(checkCancelled) { startRow, rowCount, pixels ->
            bitmap.setPixels(pixels, 0, result.width, 0, startRow, result.width, rowCount)
        } } catch (error: Throwable) { bitmap.recycle(); throw error }
        return bitmap
    }
}
