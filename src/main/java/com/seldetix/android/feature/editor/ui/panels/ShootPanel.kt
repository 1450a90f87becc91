/*
 * Builds the editor's shoot-stage panel as a stack of collapsible sections bound to
 * EditorViewModel. Each control reads its current value from vm.params and, on change, writes the
 * new value back before calling scheduleRender, or scheduleCameraWb for the white-balance
 * controls. Action buttons call solve, measureLatitude, applyLatitude or resetCameraWb on the view
 * model. The RAW white-balance section is composed only while currentIsRaw is true.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.feature.editor.ui.editorOptionLabel
import com.seldetix.android.ui.components.ActionButton
import com.seldetix.android.ui.components.EditorSection
import com.seldetix.android.ui.components.OptionsDropdown
import com.seldetix.android.ui.components.SliderRow
import com.seldetix.android.ui.components.ToggleRow

// film gate dimensions in mm
private val FILM_FORMAT_MM = linkedMapOf(
    "135 (36mm)"  to 36f,
    "645 (56mm)"  to 56f,
    "6×6 (56mm)"  to 56f,
    "6×7 (69.5mm)" to 69.5f,
    "6×8 (76mm)"  to 76f,
    "6×9 (84mm)"  to 84f,
    "6×12 (112mm)" to 112f,
    "6×17 (168mm)" to 168f,
)

/**
 * Shoot stage — 画幅与配光: film-format dropdown, auto-exposure, exposure latitude
 * (场景宽容度), RAW 相机白平衡, and the Wratten camera filter.
 */
@Composable
fun ShootPanel(vm: EditorViewModel) {
    EditorSection("画幅与配光", "胶片物理画幅 · 自动配光", expanded = false) {
        // 胶片画幅: derive the selected key from filmFormatMm so the dropdown shows
        // the right label on first composition.
        val filmFormatKey = FILM_FORMAT_MM.entries
            .firstOrNull { (_, mm) -> mm == vm.params.filmFormatMm }?.key ?: "135 (36mm)"
        // The lookup above matches on millimetres, and 645 and 6×6 both hold 56f, so a stored 56f
        // resolves to "645 (56mm)": linkedMapOf keeps insertion order and firstOrNull takes the
        // first match. A value found in no entry falls back to the 135 label.
        OptionsDropdown(
            label = "胶片画幅",
            options = FILM_FORMAT_MM.keys.toList(),
            selected = filmFormatKey,
            modifier = Modifier.fillMaxWidth(),
            onSelected = { key ->
                FILM_FORMAT_MM[key]?.let { vm.params.filmFormatMm = it }
                vm.scheduleRender()
            },
        )
        // Disabled until a photo is loaded and while the view model reports busy.
        ActionButton("自动配光", onClick = { vm.solve() }, enabled = vm.hasPhoto && !vm.busy)
    }
    EditorSection("曝光与测光", "曝光补偿 · 自动测光 · 测光方式", expanded = true) {
        // The range is −8 to +8 EV, and the format forces a sign, so 1.5 displays as "+1.5 EV".
        SliderRow("曝光补偿", vm.params.exposureEv, -8f..8f, "%+.1f EV") { v ->
            vm.params.exposureEv = v; vm.scheduleRender()
        }
        // The stored value is the raw method key; editorOptionLabel only changes the text each
        // option shows.
        OptionsDropdown(
            "测光方法",
            listOf("balanced", "center", "protect_highlights", "protect_shadows"),
            vm.params.autoExposureMethod,
            Modifier.fillMaxWidth(),
            optionLabel = ::editorOptionLabel,
        ) { vm.params.autoExposureMethod = it; vm.scheduleRender() }
        ToggleRow("自动测光", vm.params.autoExposure, onToggle = { vm.params.autoExposure = it; vm.scheduleRender() })
    }
    EditorSection("场景宽容度", "测量场景 · 应用场景置位", expanded = false) {
        ActionButton(
            "测量宽容度",
            onClick = { vm.measureLatitude() },
            enabled = vm.hasPhoto && !vm.busy,
        )
        // The readout appears only once latitudeReadout is non-null. The apply button depends on
        // latitudeCanApply alone, not on hasPhoto or busy.
        vm.latitudeReadout?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (vm.latitudeCanApply) {
            ActionButton("应用场景置位", onClick = { vm.applyLatitude() })
        }
    }
    // RAW camera white balance — only shown for RAW sources.
    if (vm.currentIsRaw) {
        EditorSection("相机白平衡 (RAW)", "相机色温 · 镜头校正") {
            // The toggle shows on only when correction is active and a lens is matched, so with no
            // match it reads off even if lensCorrectionActive is true.
            ToggleRow("镜头校正", vm.lensCorrectionActive && vm.matchedLens != null, onToggle = { vm.toggleLensCorrection() })
            if (vm.matchedLens != null) {
                Text("已匹配镜头: ${vm.matchedLens}", style = MaterialTheme.typography.bodySmall)
            } else {
                Text("未找到镜头配置，保留原始画面", style = MaterialTheme.typography.bodySmall)
            }
            ToggleRow("自定义白平衡", vm.params.cameraWbCustom, onToggle = { vm.params.cameraWbCustom = it; vm.scheduleCameraWb() })
            if (vm.params.cameraWbCustom) {
                // The sliders appear only while custom white balance is on. Kelvin spans
                // 2000–12000 and shows no decimals, so 5500.4 displays as "5500 K". Tint spans
                // ±150 with a forced sign.
                SliderRow("色温 K", vm.params.cameraWbKelvin, 2000f..12000f, "%.0f K") {
                    vm.params.cameraWbKelvin = it; vm.scheduleCameraWb()
                }
                SliderRow("色调", vm.params.cameraWbTint, -150f..150f, "%+.0f") {
                    vm.params.cameraWbTint = it; vm.scheduleCameraWb()
                }
                ActionButton("恢复拍摄白平衡", onClick = { vm.resetCameraWb() })
            }
        }
    }
    // Camera Wratten filter; an empty cameraFilter means no filter.
    EditorSection("镜头滤镜", "Wratten 彩色滤镜", expanded = false) {
        // The "无" option and an empty cameraFilter map to each other both ways. An empty value
        // selects "无", and choosing "无" stores "".
        val noFilter = "无"
        val options = listOf(noFilter, "w8", "w11", "w12", "w15", "w21", "w25", "w47", "w58")
        OptionsDropdown(
            "镜头滤镜",
            options,
            vm.params.cameraFilter.ifEmpty { noFilter },
            Modifier.fillMaxWidth(),
            optionLabel = ::editorOptionLabel,
        ) { v ->
            vm.params.cameraFilter = if (v == noFilter) "" else v
            vm.scheduleRender()
        }
    }
}
