/*
 * Builds one preview row per target photo for copying an edit template onto several photos.
 * Targets are deduplicated and limited to the allowed set. For each target, its edits are loaded,
 * the template is applied, and any problem becomes a localized message.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

import com.seldetix.android.R
import com.seldetix.android.core.model.EditGroup
import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.core.model.EditTransferProblem
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.engine.RawDecoder
import com.seldetix.android.engine.Stock

import java.util.concurrent.CancellationException

internal fun previewEditTransferRows(
    targets: List<Uri>,
    allowed: Set<Uri>,
    viewModel: EditorViewModel,
    selected: Uri?,
    current: EditSnapshot,
    template: EditTemplate,
    catalog: Pair<List<Stock>, List<Stock>>
): List<EditTransferTarget> = targets.distinct().filter { it in allowed }.map { uri ->
    val name = viewModel.queryDisplayName(uri) ?: uri.lastPathSegment.orEmpty()
    try {
        // Probes that the source opens; a null descriptor raises an error, which the catch below
        // turns into an unavailable row.
        viewModel.app.contentResolver.openAssetFileDescriptor(uri, "r")?.close() ?: error("SOURCE_UNAVAILABLE")
        val source = EditStore.loadForTransfer(viewModel.app, uri)
        // The selected photo uses the live editor snapshot rather than its stored edits.
        val before = if (uri == selected) current else EditSnapshot.capture(source.params)
        // Decode settings carry over only when the template includes the DECODE group and the
        // target is RAW.
        val decode = EditGroup.DECODE in template.groups && RawDecoder.isRaw(viewModel.app, uri, name)
        val applied = template.applyTo(before.toParams(), decode, catalog.first, catalog.second)
        EditTransferTarget(uri, name, before, source.json, applied.params?.let(EditSnapshot::capture),
            applied.notices, applied.problem?.let {
                val id = when (it) {
                    EditTransferProblem.UNKNOWN_FILM -> R.string.edit_unknown_film
                    EditTransferProblem.UNKNOWN_PAPER -> R.string.edit_unknown_paper
                    EditTransferProblem.NO_COMPATIBLE_PAPER -> R.string.edit_no_paper
                    EditTransferProblem.INCOMPATIBLE_MATERIAL -> R.string.edit_bad_pair
                }
                viewModel.app.getString(id)
            },
            catalog.second.find { it.id == applied.params?.paperId }?.name)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        // Any other failure yields a row with default params, no source JSON and no result.
        EditTransferTarget(uri, name, EditSnapshot.capture(EditorParams()), null, null,
            problem = viewModel.app.getString(R.string.edit_source_unavailable))
    }
}
