/*
 * Hands the converted bitmap to the export session to stage together with its table input.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import com.seldetix.android.data.export.TableExportInput
import com.seldetix.android.data.export.TableExportSession
import kotlin.jvm.internal.Ref

internal suspend inline fun exportTableStage(
    session: TableExportSession,
    input: TableExportInput,
    bitmap: Ref.ObjectRef<Bitmap?>,
) {
    // requireNotNull throws IllegalArgumentException if no bitmap was produced before staging.
    session.stage(input, requireNotNull(bitmap.element))
}
