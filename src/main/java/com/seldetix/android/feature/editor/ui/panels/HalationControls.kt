/*
 * Draws the halation section of the editor from the view model's mutable params. Each control
 * writes its value straight back into those params and then asks for a new render with
 * scheduleRender. Derived flags decide which controls are usable: all of them need an editable
 * photo, and the effect sliders also need halation turned on. The model chooser appears only when
 * the backing is effectively removed, and the chosen model then picks between a headroom slider
 * and a hint.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldetix.android.R
import com.seldetix.android.core.model.HalationModel
import com.seldetix.android.engine.StockCatalog
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.SliderRow
import com.seldetix.android.ui.components.ToggleRow

/**
 * Halation controls. The backing-keep toggle is disabled for stocks that have no
 * antihalation backing.
 */
@Composable
fun HalationControls(vm: EditorViewModel) {
    val p = vm.params
    // Editing needs a loaded photo, and none of the busy, export, batch-export or apply-edits
    // flags may be set.
    val editEnabled = vm.hasPhoto && !vm.busy && !vm.isExporting && !vm.isBatchExporting && !vm.isApplyingEdits
    val hasNoBacking = StockCatalog.hasNoAntihalation(p.filmId)
    // A stock without backing counts as removed whatever antihalationRemoved holds. That flag is
    // not rewritten for such stocks, because the keep-backing toggle is disabled for them.
    val effectiveRemoval = hasNoBacking || p.antihalationRemoved
    // Both conditions must hold. A stored back-reflection version with the backing kept is treated
    // as not back-reflection.
    val backReflection = effectiveRemoval && p.halationModelVersion == HalationModel.BACK_REFLECTION.version
    val fxEnabled = editEnabled && p.halationActive

    ToggleRow(stringResource(R.string.halation_enabled), p.halationActive, editEnabled) {
        p.halationActive = it
        vm.scheduleRender()
    }
    // The same halationAmount value is labelled as area under back reflection and gets a × suffix,
    // so 1.5 shows as "1.5×" instead of "1.5".
    SliderRow(
        stringResource(if (backReflection) R.string.halation_area else R.string.halation_amount),
        p.halationAmount,
        0f..4f,
        if (backReflection) "%.1f×" else "%.1f",
        enabled = fxEnabled,
    ) { p.halationAmount = it; vm.scheduleRender() }
    SliderRow(stringResource(R.string.halation_scatter), p.halationScatterAmount, 0f..1f, "%.2f", enabled = fxEnabled) {
        p.halationScatterAmount = it
        vm.scheduleRender()
    }
    SliderRow(stringResource(R.string.halation_boost), p.halationBoostEv, 0f..8f, "%.1f EV", enabled = fxEnabled) {
        p.halationBoostEv = it
        vm.scheduleRender()
    }
    // The toggle shows the inverse of removal: it is checked when the backing is kept.
    ToggleRow(
        stringResource(R.string.halation_keep_backing),
        !effectiveRemoval,
        editEnabled && !hasNoBacking,
    ) {
        // Turning the toggle on stores antihalationRemoved = false, and turning it off stores
        // true.
        p.antihalationRemoved = !it
        vm.scheduleRender()
    }
    if (hasNoBacking) {
        Text(
            stringResource(R.string.halation_no_backing),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (effectiveRemoval) {
        Text(stringResource(R.string.halation_model), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
        Row(Modifier.fillMaxWidth().selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per HalationModel entry, selected when its version equals the
            // stored one. Entries other than CLASSIC all get the back-reflection label.
            HalationModel.entries.forEach { model ->
                FilterChip(
                    selected = p.halationModelVersion == model.version,
                    onClick = {
                        p.halationModelVersion = model.version
                        vm.scheduleRender()
                    },
                    enabled = fxEnabled,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    label = {
                        Text(
                            stringResource(
                                if (model == HalationModel.CLASSIC) R.string.halation_classic
                                else R.string.halation_back_reflection
                            )
                        )
                    },
                )
            }
        }
        if (backReflection) {
            // This slider is disabled while halationAmount is 0. Its stored headroom value stays
            // unchanged until the amount is raised.
            SliderRow(
                stringResource(R.string.halation_headroom),
                p.halationHeadroomEv,
                0f..8f,
                "%.1f EV",
                enabled = fxEnabled && p.halationAmount > 0f,
            ) { p.halationHeadroomEv = it; vm.scheduleRender() }
            Text(
                stringResource(R.string.halation_headroom_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        } else {
            // This hint is shown for any stored version that is not back-reflection, including
            // CLASSIC.
            Text(
                stringResource(R.string.halation_classic_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }
}
