/*
 * Runs the photo decode on the engine task queue and turns failures into an error message, but
 * only while this open's generation still matches the view model's, so an abandoned load stays
 * silent.
 */
package com.seldetix.android.feature.editor

import android.net.Uri

import com.seldetix.android.core.develop.SmartDevelopStyle

import java.util.concurrent.CancellationException

internal suspend fun openPhoto(
    photo: Long,
    viewModel: EditorViewModel,
    autoDevelop: Boolean,
    uri: Uri,
    importStyle: SmartDevelopStyle
) {
    try {
        viewModel.engineTasks.onEngine { openPhotoDecode(photo, viewModel, autoDevelop, uri, importStyle) }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: OutOfMemoryError) {
        // A stale generation is ignored here so an old failure cannot overwrite the newer photo's
        // state.
        if (photo == viewModel.photoGeneration) {
            viewModel.fail("照片过大，当前设备内存不足以生成预览。请关闭其他应用后重试，或选择较小尺寸导出")
            viewModel.busy = false
        }
    } catch (error: Exception) {
        if (photo == viewModel.photoGeneration) {
            viewModel.fail("${error::class.simpleName}: ${error.message}")
            viewModel.busy = false
        }
    }
}
