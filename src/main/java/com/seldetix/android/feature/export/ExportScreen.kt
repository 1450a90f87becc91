/*
 * Lays out the export tab as one column that scrolls vertically. It holds a settings section that
 * writes straight to the view model's export properties, a recipe section that starts collapsed,
 * the current-photo actions, and then batch export. Every control is gated on the same idle flag,
 * and the current-photo actions also need hasPhoto. The settings summary is rebuilt from format,
 * size and colour space on each recomposition.
 */
package com.seldetix.android.feature.export

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.ActionButton
import com.seldetix.android.ui.components.EditorSection
import com.seldetix.android.ui.components.OptionsDropdown
import com.seldetix.android.ui.components.SliderRow
import com.seldetix.android.ui.components.ToggleRow
import kotlin.math.roundToInt

/**
 * Export tab: the view model's export settings, the recipes, the current-photo exports and the
 * batch export of the photos picked in [BatchExportSelection].
 */
@Composable
fun ExportScreen(
    vm: EditorViewModel,
    modifier: Modifier = Modifier,
    onCopyEdits: () -> Unit,
    onSaveRecipe: () -> Unit,
) {
    // Settings and actions are locked while any load or export runs, as the view model ignores them then.
    val idle = !vm.busy && !vm.isExporting && !vm.isBatchExporting
    // 0 is full size; only TIFF keeps the chosen colour space.
    val size = if (vm.exportRes > 0) "${vm.exportRes} px" else "全尺寸"
    // The summary reads vm.exportColorSpace only while the format is TIFF.
    val space = if (vm.exportFormat == "TIFF") vm.exportColorSpace else "sRGB"
    Column(modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // The summary joins format, size and colour space with a middle dot, for example "TIFF ·
        // 2048 px · Display P3".
        EditorSection("导出设置", "${vm.exportFormat} · $size · $space") {
            // Each dropdown callback checks idle again, so a choice made while the view model is
            // busy is dropped rather than stored.
            OptionsDropdown("格式", listOf("JPEG", "PNG", "TIFF"), vm.exportFormat) { if (idle) vm.exportFormat = it }
            // The options are strings parsed back with toInt, so each option must be an integer
            // string. "0" is shown with the same full-size text as the summary.
            OptionsDropdown(
                "长边",
                listOf("2048", "2560", "4096", "0"),
                vm.exportRes.toString(),
                optionLabel = { if (it == "0") "全尺寸" else "$it px" },
            ) { if (idle) vm.exportRes = it.toInt() }
            if (vm.exportFormat == "TIFF") {
                // The colour space picker is shown only for TIFF.
                OptionsDropdown("色彩空间", listOf("sRGB", "Display P3"), vm.exportColorSpace) { if (idle) vm.exportColorSpace = it }
            }
            if (vm.exportFormat == "JPEG") {
                // The slider reports floats in 50..100 and the nearest integer is stored, so 87.6
                // becomes quality 88.
                SliderRow("JPEG 质量", vm.jpegQuality.toFloat(), 50f..100f, "%.0f", enabled = idle) {
                    vm.jpegQuality = it.roundToInt()
                }
            }
            ToggleRow("保留拍摄信息", vm.exportKeepCapture, enabled = idle) { vm.exportKeepCapture = it }
            ToggleRow("保留位置信息", vm.exportKeepLocation, enabled = idle) { vm.exportKeepLocation = it }
        }
        // Each recipe button applies its recipe through the view model, and the summary shows the
        // current recipe count.
        EditorSection("配方", "${vm.recipes.size} 个配方", defaultExpanded = false) {
            vm.recipes.forEach { recipe ->
                TextButton(onClick = { vm.applyRecipe(recipe) }, enabled = idle) { Text(recipe.name) }
            }
            TextButton(onClick = onSaveRecipe, enabled = idle) { Text("保存为配方") }
        }
        // The current-photo actions pass method references, so each runs on the view model with
        // its own current settings. All of them need idle and a loaded photo.
        ActionButton("导出当前照片", vm::export, enabled = idle && vm.hasPhoto)
        OutlinedButton(onClick = vm::exportDi, enabled = idle && vm.hasPhoto) { Text("DI TIFF") }
        OutlinedButton(onClick = vm::softProof, enabled = idle && vm.hasPhoto) { Text("软打样") }
        OutlinedButton(onClick = vm::previewTier, enabled = idle && vm.hasPhoto) { Text("高清预览") }
        EditorSection("批量导出", "${vm.photos.size} 张照片") {
            // BatchExportSelection gets the same idle flag. Starting a batch also needs at least
            // one picked photo.
            BatchExportSelection(vm, idle)
            ActionButton("开始批量导出", vm::batchExport, enabled = idle && vm.selectedBatchExportPhotos.isNotEmpty())
        }
        // Copying edits is left to the caller's callback and has the same gating as the
        // current-photo actions.
        TextButton(onClick = onCopyEdits, enabled = idle && vm.hasPhoto) { Text("复制编辑到其他照片") }
    }
}
