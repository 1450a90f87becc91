/*
 * Runs RenderAdmission.check, then decodes the input's source URI at its requested edge and stores
 * the bitmap in the caller's slot.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap
import android.net.Uri
import com.seldetix.android.data.export.TableExportInput
import com.seldetix.android.engine.RenderAdmission
import kotlin.jvm.internal.Ref

internal fun EditorViewModel.tableInputBitmap(
    slot: Ref.ObjectRef<Bitmap?>,
    input: TableExportInput,
) {
    RenderAdmission.check(app)
    val source = input.source
    slot.element = decodeBitmapForExport(Uri.parse(source.uri), input.requestedEdge)
}
