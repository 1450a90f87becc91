/*
 * Builds the grading panel as a vertical run of collapsible sections, with colour, channel mixer,
 * wheel and curve editors composed in between. Every control writes straight into a mutable field
 * of vm.params and only then asks the view model to schedule work, so the scheduled pass reads the
 * new value. Tone and colour controls call scheduleGrade, while rotation and mirroring call
 * scheduleRender. The crop button hands off to beginCrop. All sections share vm.params as their
 * single source of state.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.EditorSection
import com.seldetix.android.ui.components.SliderRow

/** 调色面板:颜色 / 暗角 / 白平衡 / 影调 / 曲线 / 色彩平衡 + 旋转拉直 + 自由裁剪。 */
@Composable
internal fun GradePanel(vm: EditorViewModel) {
    // 颜色。
    ColorEditor(vm)

    // 通道混合器。
    ChannelMixerEditor(vm)
    // 色轮。
    ColorWheelEditor(vm)

    // All three vignette sliders run from 0 to 100 and show a whole percent. For example, 37.6
    // formats through "%.0f%%" as "38%", because the doubled percent sign prints a literal
    // percent.
    EditorSection("暗角", "柔和压暗边缘 · 不改变中心曝光", expanded = true) {
        SliderRow("暗角强度", vm.params.vignetteAmount, 0f..100f, "%.0f%%") { vm.params.vignetteAmount = it; vm.scheduleGrade() }
        SliderRow("暗角范围", vm.params.vignetteSize, 0f..100f, "%.0f%%") { vm.params.vignetteSize = it; vm.scheduleGrade() }
        SliderRow("暗角羽化", vm.params.vignetteFeather, 0f..100f, "%.0f%%") { vm.params.vignetteFeather = it; vm.scheduleGrade() }
    }

    // 白平衡:色温与色调。
    EditorSection("白平衡", "扫描白平衡 · 暖冷与色调", expanded = true) {
        // Temperature and tint use a -1..1 scale rather than the ±100 of the tone sliders. "%+.2f"
        // always shows the sign, so -0.304 displays as "-0.30" and 0.5 as "+0.50".
        SliderRow("色温(暖/冷)", vm.params.temperature, -1f..1f, "%+.2f") { vm.params.temperature = it; vm.scheduleGrade() }
        SliderRow("色调(绿/品红)", vm.params.tint, -1f..1f, "%+.2f") { vm.params.tint = it; vm.scheduleGrade() }
    }

    EditorSection("影调", "曝光 · 对比度 · 高光 · 阴影 · 黑白点", expanded = true) {
        // Exposure is the only tone control in EV, spanning ±5 with two decimals. The remaining
        // tone sliders share a ±100 range shown as signed integers.
        SliderRow("曝光", vm.params.gradeExposure, -5f..5f, "%+.2f EV") { vm.params.gradeExposure = it; vm.scheduleGrade() }
        SliderRow("对比度", vm.params.contrast, -100f..100f, "%+.0f") { vm.params.contrast = it; vm.scheduleGrade() }
        SliderRow("亮度", vm.params.brightness, -100f..100f, "%+.0f") { vm.params.brightness = it; vm.scheduleGrade() }
        SliderRow("高光", vm.params.highlights, -100f..100f, "%+.0f") { vm.params.highlights = it; vm.scheduleGrade() }
        SliderRow("阴影", vm.params.shadows, -100f..100f, "%+.0f") { vm.params.shadows = it; vm.scheduleGrade() }
        SliderRow("饱和度", vm.params.saturation, -100f..100f, "%+.0f") { vm.params.saturation = it; vm.scheduleGrade() }
        SliderRow("黑点", vm.params.blackPoint, -100f..100f, "%+.0f") { vm.params.blackPoint = it; vm.scheduleGrade() }
        SliderRow("白点", vm.params.whitePoint, -100f..100f, "%+.0f") { vm.params.whitePoint = it; vm.scheduleGrade() }
    }

    // 曲线 —— 见 CurveEditor。
    CurveEditor(vm)

    // 色彩平衡(阴影 / 中间调 / 高光),默认折叠。
    EditorSection("色彩平衡", "阴影 · 中间调 · 高光", expanded = false) {
        // The six colour-balance sliders are paired as temperature and tint for the shadow,
        // midtone and highlight ranges. Each one writes its own field and regrades.
        SliderRow("阴影 色温", vm.params.cbShadowTemp, -100f..100f, "%+.0f") { vm.params.cbShadowTemp = it; vm.scheduleGrade() }
        SliderRow("阴影 色调", vm.params.cbShadowTint, -100f..100f, "%+.0f") { vm.params.cbShadowTint = it; vm.scheduleGrade() }
        SliderRow("中间调 色温", vm.params.cbMidTemp, -100f..100f, "%+.0f") { vm.params.cbMidTemp = it; vm.scheduleGrade() }
        SliderRow("中间调 色调", vm.params.cbMidTint, -100f..100f, "%+.0f") { vm.params.cbMidTint = it; vm.scheduleGrade() }
        SliderRow("高光 色温", vm.params.cbHighTemp, -100f..100f, "%+.0f") { vm.params.cbHighTemp = it; vm.scheduleGrade() }
        SliderRow("高光 色调", vm.params.cbHighTint, -100f..100f, "%+.0f") { vm.params.cbHighTint = it; vm.scheduleGrade() }
    }

    // 几何:旋转 / 镜像只触发重新渲染,不重新调色;另有自由裁剪。
    EditorSection("几何与裁剪", "旋转 · 翻转 · 拉直 · 自由裁剪", expanded = false) {
        // 90° 旋转 + 翻转,并排图标按钮。
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Stepping back by one quarter turn is done by adding 3 modulo 4. This keeps
            // quarterTurns within 0..3: from 0 it becomes 3, whereas subtracting 1 would leave -1,
            // since Kotlin's % keeps the sign of the dividend.
            IconButton(
                onClick = { vm.params.quarterTurns = (vm.params.quarterTurns + 3) % 4; vm.scheduleRender() }, // -90°
                modifier = Modifier.size(48.dp),
                content = { Icon(Icons.Filled.RotateLeft, "旋转-90°") },
            )
            // Adding 1 modulo 4 wraps the fourth clockwise turn back to 0. For example, 3 becomes
            // (3 + 1) % 4 = 0.
            IconButton(
                onClick = { vm.params.quarterTurns = (vm.params.quarterTurns + 1) % 4; vm.scheduleRender() }, // +90°
                modifier = Modifier.size(48.dp),
                content = { Icon(Icons.Filled.RotateRight, "旋转+90°") },
            )
            // The checked state is read from vm.params.flipH on each recomposition, so the toggle
            // mirrors whatever value the params currently hold. The new value is stored before
            // scheduleRender runs.
            IconToggleButton(
                checked = vm.params.flipH,
                onCheckedChange = { vm.params.flipH = it; vm.scheduleRender() },
                modifier = Modifier.size(48.dp),
                content = { Icon(Icons.Filled.Flip, "水平镜像") },
            )
            // The vertical flip is an independent flag with the same icon as the horizontal one.
            // Only the content description tells the two buttons apart.
            IconToggleButton(
                checked = vm.params.flipV,
                onCheckedChange = { vm.params.flipV = it; vm.scheduleRender() },
                modifier = Modifier.size(48.dp),
                content = { Icon(Icons.Filled.Flip, "垂直镜像") },
            )
        }
        // Fine rotation covers ±45° with one decimal, so 12.34 shows as "+12.3°". Like the
        // quarter-turn buttons, it triggers a render rather than a regrade.
        SliderRow("旋转/拉直", vm.params.rotationDeg, -45f..45f, "%+.1f°") { vm.params.rotationDeg = it; vm.scheduleRender() }
        // 自由裁剪;无照片、处理中或 overscan 时禁用。
        OutlinedButton(
            onClick = vm::beginCrop,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = vm.hasPhoto && !vm.busy && !vm.params.overscanActive,
            content = { Text("自由裁剪") },
        )
    }
}
