/*
 * PrintPanel builds the print-stage controls of the editor in four collapsible sections: enlarger
 * exposure and Y/M filtration, emulsion and darkroom effects, the film rebate, and the date back.
 * Each control takes its shown value from vm.params. Each callback writes the new value back into
 * vm.params and then calls vm.scheduleRender(), so the panel keeps no state of its own. Callbacks
 * are wrapped in remember(vm), which keeps the same lambda across recompositions until the view
 * model instance changes. Some controls depend on others: rebate options appear only while
 * overscan is on, picking the "data" date style turns overscan on, and extended dynamic range can
 * only be used when printing on paper.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.ui.editorOptionLabel
import com.seldetix.android.ui.components.EditorSection
import com.seldetix.android.ui.components.OptionsDropdown
import com.seldetix.android.ui.components.SliderRow
import com.seldetix.android.ui.components.ToggleRow
import kotlin.math.roundToInt

@Composable
fun PrintPanel(vm: EditorViewModel) {
    EditorSection("放大机", "打印曝光 · Y / M 滤色", defaultExpanded = true) {
        // Exposure is limited to 0.25..4. The label says a smaller value gives a brighter print.
        SliderRow("打印曝光(越小越亮)", vm.params.printExposure, 0.25f..4f, "%.2f",
            onValueChange = remember(vm) { { v: Float -> vm.params.printExposure = v; vm.scheduleRender() } })
        // The Y and M shifts are both stored in -1..1 and get the same 40f factor and CC format.
        // Keep the two sliders matched when changing either one.
        SliderRow("滤镜 Y(黄/蓝)", vm.params.yFilterShift, -1f..1f, "%+.0f CC", 40f,
            onValueChange = remember(vm) { { v: Float -> vm.params.yFilterShift = v; vm.scheduleRender() } })
        SliderRow("滤镜 M(品红/绿)", vm.params.mFilterShift, -1f..1f, "%+.0f CC", 40f,
            onValueChange = remember(vm) { { v: Float -> vm.params.mFilterShift = v; vm.scheduleRender() } })
    }

    EditorSection("乳剂与暗房效应", "颗粒 · 光晕 · DIR · 纸面光晕 · 预闪 · EDR", defaultExpanded = false) {
        // Each effect has a toggle and an amount slider that are not linked. The slider stays
        // usable while its toggle is off, and the stored amount is kept.
        ToggleRow("颗粒", vm.params.grainActive, onChecked = remember(vm) { { v: Boolean ->
            vm.params.grainActive = v
            vm.scheduleRender()
        } })
        SliderRow("颗粒强度", vm.params.grainAmount, 0f..2f, "%.2f×",
            onValueChange = remember(vm) { { v: Float -> vm.params.grainAmount = v; vm.scheduleRender() } })
        ToggleRow("分层颗粒", vm.params.grainLayered, onChecked = remember(vm) { { v: Boolean ->
            vm.params.grainLayered = v
            vm.scheduleRender()
        } })
        // Halation controls sit between grain and DIR and work on the same view model.
        HalationControls(vm)
        ToggleRow("DIR 成色剂耦合", vm.params.dirCouplersActive, onChecked = remember(vm) { { v: Boolean ->
            vm.params.dirCouplersActive = v
            vm.scheduleRender()
        } })
        SliderRow("DIR 强度", vm.params.dirCouplersAmount, 0f..1.5f, "%.1f",
            onValueChange = remember(vm) { { v: Float -> vm.params.dirCouplersAmount = v; vm.scheduleRender() } })
        ToggleRow("纸面光晕", vm.params.glareActive, onChecked = remember(vm) { { v: Boolean ->
            vm.params.glareActive = v
            vm.scheduleRender()
        } })
        SliderRow("纸面光晕强度", vm.params.glareAmount, 0f..30f, "%.1f",
            onValueChange = remember(vm) { { v: Float -> vm.params.glareAmount = v; vm.scheduleRender() } })
        // Preflash has a very narrow range of 0..0.03, so small slider moves make large relative
        // changes.
        SliderRow("预闪", vm.params.preflashExposure, 0f..0.03f, "%.2f×",
            onValueChange = remember(vm) { { v: Float -> vm.params.preflashExposure = v; vm.scheduleRender() } })
        // This is true only when the film is not positive and the paper is not monochrome. For
        // example, a positive film makes it false whatever paper is chosen.
        val printOnPaper = !StockCatalog.isPositive(vm.params.filmId) &&
            !StockCatalog.isMonochrome(vm.params.paperId)
        // The shown state is the stored flag ANDed with printOnPaper. When printing is not on
        // paper the switch shows off and is disabled, but the stored flag is not cleared. It shows
        // as on again once the conditions return.
        ToggleRow("扩展动态范围",
            checked = vm.params.extendedDynamicRange && printOnPaper,
            enabled = printOnPaper,
            onChecked = remember(vm) { { v: Boolean ->
                vm.params.extendedDynamicRange = v
                vm.scheduleRender()
            } })
        // A note explaining why the switch is disabled appears only in the same case that disables
        // it.
        if (!printOnPaper) {
            Text(stringResource(R.string.print_edr_unavailable),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 8.dp))
        }
    }

    EditorSection("片边", "胶片格式 · 齿孔 · 雾化 · 漏光 · 帧号", defaultExpanded = false) {
        ToggleRow("片边(整条胶片)", vm.params.overscanActive, onChecked = remember(vm) { { v: Boolean ->
            vm.params.overscanActive = v
            vm.scheduleRender()
        } })
        // Rebate controls are composed only while overscan is on. Their values stay in vm.params
        // while hidden and are used again when it is turned back on.
        if (vm.params.overscanActive) {
            // The option strings are stored as they are in vm.params, and editorOptionLabel maps
            // them to display text. Renaming a string changes the stored value, not just its
            // label.
            OptionsDropdown("画幅", listOf("135", "135_half", "135_xpan", "120_645",
                "120_6x6", "120_6x7", "120_6x8", "120_6x9", "120_6x12", "120_6x17"), vm.params.overscanFormat,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.overscanFormat = v; vm.scheduleRender() } })
            OptionsDropdown("片边模式", listOf("strip", "filed"), vm.params.overscanMode,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.overscanMode = v; vm.scheduleRender() } })
            OptionsDropdown("门形状", listOf("auto", "square", "rounded", "eared",
                "shouldered", "kicked"), vm.params.overscanGate,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.overscanGate = v; vm.scheduleRender() } })
            OptionsDropdown("齿孔", listOf("white", "black"), vm.params.overscanHoles,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.overscanHoles = v; vm.scheduleRender() } })
            OptionsDropdown("边缘外", listOf("none", "black", "open"), vm.params.overscanCarrier,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.overscanCarrier = v; vm.scheduleRender() } })
            SliderRow("边缘雾化", vm.params.overscanFog, 0f..4f, "%.1f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanFog = v; vm.scheduleRender() } })
            SliderRow("漏光", vm.params.overscanLeaks, 0f..4f, "%.1f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanLeaks = v; vm.scheduleRender() } })
            // The f-number slider starts at 0, not at a real aperture value.
            SliderRow("光圈(门边光晕)", vm.params.overscanFNumber, 0f..64f, "%.1f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanFNumber = v; vm.scheduleRender() } })
            // The frame number is stored as an Int, but the slider works in Float. Each change is
            // rounded with roundToInt, so 12.6 becomes 13 and 12.5 becomes 13.
            SliderRow("帧号", vm.params.overscanFrameNumber.toFloat(), 0f..99f, "%.0f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanFrameNumber = v.roundToInt(); vm.scheduleRender() } })
            // The edge text is worked out from filmId and overscanFormat on each composition. It
            // follows any change to either value and cannot be edited here.
            Text("片边文字（自动）: " + StockCatalog.edgeText(vm.params.filmId, vm.params.overscanFormat),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            // Both seeds use 0..999 and are rounded to Int the same way as the frame number.
            SliderRow("相机种子", vm.params.overscanCameraSeed.toFloat(), 0f..999f, "%.0f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanCameraSeed = v.roundToInt(); vm.scheduleRender() } })
            SliderRow("过片种子", vm.params.overscanFrameSeed.toFloat(), 0f..999f, "%.0f",
                onValueChange = remember(vm) { { v: Float -> vm.params.overscanFrameSeed = v.roundToInt(); vm.scheduleRender() } })
        }
    }

    EditorSection("日期后背", "日期文字 · 拍摄数据 · 位置 · 曝光", defaultExpanded = false) {
        // Unlike the other toggles, this one calls vm.setDateImprintEnabled instead of an inline
        // lambda. Any render scheduling or extra work on enable happens in that method.
        ToggleRow("日期后背", vm.params.dateImprintActive, onChecked = vm::setDateImprintEnabled)
        if (vm.params.dateImprintActive) {
            OptionsDropdown("日期样式", listOf("lcd", "dots", "data"), vm.params.dateImprintStyle,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) {
                    { v: String ->
                        vm.params.dateImprintStyle = v
                        // The "data" style turns on the full film strip, because this branch
                        // forces overscan on. Switching to another style does not turn overscan
                        // back off.
                        if (v == "data") vm.params.overscanActive = true
                        vm.scheduleRender()
                    }
                })
            OptionsDropdown("位置", listOf("frame", "rebate"), vm.params.dateImprintPlacement,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.dateImprintPlacement = v; vm.scheduleRender() } })
            // Corner codes are stored as they are: br, bl, tr, tl.
            OptionsDropdown("角落", listOf("br", "bl", "tr", "tl"), vm.params.dateImprintCorner,
                Modifier.fillMaxWidth(), ::editorOptionLabel,
                remember(vm) { { v: String -> vm.params.dateImprintCorner = v; vm.scheduleRender() } })
            SliderRow("大小", vm.params.dateImprintSize, 0.4f..3.0f, "%.2f",
                onValueChange = remember(vm) { { v: Float -> vm.params.dateImprintSize = v; vm.scheduleRender() } })
            // Imprint exposure can go down to -2 and up to +8, and is shown with a sign.
            SliderRow("曝光", vm.params.dateImprintEv, -2f..8f, "%+.1f",
                onValueChange = remember(vm) { { v: Float -> vm.params.dateImprintEv = v; vm.scheduleRender() } })
            // The extra date fields are composed only while the imprint is active, after the style
            // and size controls.
            DateImprintFields(vm)
        }
    }
}
