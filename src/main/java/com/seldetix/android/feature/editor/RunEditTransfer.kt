/*
 * Applies one batch of edits to several photos. It first checks that every source can still be
 * opened and saves the whole batch on IO without cancellation. It then updates each photo's undo
 * history and cached previews, and re-renders the open photo if the batch includes it. Any error
 * other than cancellation becomes an error message, and busy and isApplyingEdits are cleared on
 * every exit.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.R
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun EditorViewModel.runEditTransfer(changes: List<EditTransferTarget>) {
    try {
        // 写库在不可取消的 IO 上下文中执行。
        withContext(NonCancellable + Dispatchers.IO) {
            changes.forEach {
                // 执行保存前再次验证源文件仍可打开。
                app.contentResolver.openAssetFileDescriptor(it.uri, "r")?.close()
                    ?: error("SOURCE_UNAVAILABLE")
            }
            EditStore.saveBatch(
                app,
                changes.map {
                    EditStore.BatchEdit(it.uri, it.expectedJson, requireNotNull(it.after).json)
                },
            )
        }

        changes.forEach { target ->
            val key = historyKey(target.uri)
            val beforeJson = target.before.toParams().toJson().toString()
            val afterJson = requireNotNull(target.after).toParams().toJson().toString()
            // A new history starts with the before state, and an entry equal to the last one is
            // skipped, so an edit from A to B on an empty history yields [A, B].
            val undo = undoHistory.getOrPut(key) { mutableListOf(beforeJson) }
            if (undo.lastOrNull() != beforeJson) undo += beforeJson
            if (undo.lastOrNull() != afterJson) undo += afterJson
            // The history is capped at 64 entries by dropping the oldest, and redo is cleared
            // because a new edit was made.
            while (undo.size > 64) undo.removeAt(0)
            redoHistory.remove(key)
            freshlySmartDeveloped.remove(target.uri)
            developedPreviews = developedPreviews - target.uri
            discardGalleryPreview(target.uri)
        }
        lastHistoryKey = null

        val current = changes.firstOrNull { it.uri == currentUri }
        busy = false
        isApplyingEdits = false
        if (current != null) {
            val oldParams = params
            params = requireNotNull(current.after).toParams()
            cropAspect = if (params.cropW >= 1f && params.cropH >= 1f) "原始" else "自定义"
            dirty = true
            // 外部事务已经独立落库：当前画面只应用视觉结果，不能再把它记录为当前照片的第二层回退。
            suppressHistory = true
            try {
                val cameraWbChanged =
                    oldParams.cameraWbCustom != params.cameraWbCustom ||
                        oldParams.cameraWbKelvin != params.cameraWbKelvin ||
                        oldParams.cameraWbTint != params.cameraWbTint
                if (currentIsRaw && cameraWbChanged) {
                    scheduleCameraWb()
                } else if (oldParams.deltaJson(previewW, previewH) ==
                    params.deltaJson(previewW, previewH)
                ) {
                    scheduleGrade(commit = false)
                } else {
                    scheduleRender()
                }
            } finally {
                suppressHistory = false
            }
        }
        refreshHistoryButtons()
        editTransferRevision++
        toast(app.getString(R.string.edit_applied_count, changes.size))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        editTransferError = app.getString(R.string.edit_apply_error)
    } finally {
        // busy is reset here only when an exception came before the success path cleared
        // isApplyingEdits.
        if (isApplyingEdits) busy = false
        isApplyingEdits = false
    }
}
