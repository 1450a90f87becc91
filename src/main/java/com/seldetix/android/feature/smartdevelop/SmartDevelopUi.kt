/*
 * Shows the smart develop feature in two composables: a compact entry row that opens a sheet
 * through onOpen, and a modal bottom sheet for choosing a SmartDevelopStyle, switching automatic
 * development after import, following import progress, reviewing what was applied to the current
 * photo and applying the chosen style. Both read their state straight from EditorViewModel, so
 * they recompose when smartStyle, smartAutoEnabled, the smartImport counters, params or
 * smartMessage change. The sheet writes back only by assigning vm.smartStyle and
 * vm.smartAutoEnabled or by calling vm.applySmartDevelop. The caller decides when the sheet is
 * shown: onOpen should show it, and onDismiss should hide it, because the sheet also calls
 * onDismiss itself right after applying.
 */
package com.seldetix.android.feature.smartdevelop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FilterVintage
import androidx.compose.material.icons.rounded.Theaters
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes

/**
 * Renders the entry as a single button; merged semantics give screen readers one description for
 * the whole row instead of reading the icon and both texts separately.
 */
@Composable
fun SmartDevelopEntry(
    vm: EditorViewModel,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Clip comes before background and clickable so the fill and the ripple follow
    // TheiaShapes.control, and padding comes after clickable so the padded area is still part of
    // the touch target.
    Row(
        modifier
            .fillMaxWidth()
            .clip(TheiaShapes.control)
            .background(colors.surfaceContainerLow)
            .clickable(
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = "选择智能显影风格" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is decorative, with a null contentDescription, because the row's merged
        // semantics already describe the action.
        Box(
            Modifier
                .size(36.dp)
                .background(colors.primaryContainer, TheiaShapes.control),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.AutoAwesome,
                contentDescription = null,
                Modifier.size(21.dp),
                tint = colors.primary,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The title follows vm.smartStyle, which is the style the sheet edits, so choosing a
            // style in the sheet updates this row as well.
            Text("智能显影 · ${vm.smartStyle.title}", style = MaterialTheme.typography.titleSmall)
            // The status line checks three cases in order: a running import wins, then auto mode,
            // then the disabled text. For example, with 3 of 10 photos prepared it shows the 3/10
            // counter even if auto development is turned off.
            Text(
                if (vm.smartImportRunning) {
                    "准备 ${vm.smartImportCompleted}/${vm.smartImportTotal} 张照片"
                } else if (vm.smartAutoEnabled) {
                    "导入后逐张分析，自动选片与调色"
                } else {
                    "自动处理已关闭，可手动应用"
                },
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Icon(
            Icons.Rounded.ChevronRight,
            contentDescription = null,
            Modifier.size(20.dp),
            tint = colors.onSurfaceVariant,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmartDevelopSheet(vm: EditorViewModel, onDismiss: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // While the editor is busy, exporting or batch exporting, every style row, the auto switch and
    // the apply button are disabled. The close button and swipe dismissal stay active.
    val processing = vm.busy || vm.isExporting || vm.isBatchExporting
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = TheiaShapes.sheet,
        containerColor = colors.surfaceContainerLow,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(40.dp)
                        .background(colors.primaryContainer, TheiaShapes.control),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.AutoAwesome,
                        contentDescription = null,
                        Modifier.size(23.dp),
                        tint = colors.primary,
                    )
                }
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text("智能显影", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "三种风格，每张照片单独判断",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Rounded.Close, contentDescription = "关闭")
                }
            }

            Column(
                Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Builds one row per enum entry, in declaration order. A row is selected when
                // vm.smartStyle equals its entry, and tapping it assigns that entry, which also
                // changes the entry row's title.
                SmartDevelopStyle.entries.forEach { style ->
                    val selected = vm.smartStyle == style
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(TheiaShapes.control)
                            .background(if (selected) colors.surfaceContainerHigh else colors.surfaceContainerLow)
                            .selectable(
                                selected = selected,
                                enabled = !processing,
                                role = Role.RadioButton,
                                onClick = { vm.smartStyle = style },
                            )
                            .semantics(mergeDescendants = true) {
                                contentDescription = "显影风格：${style.title}"
                            }
                            .padding(horizontal = 12.dp, vertical = 12.dp)
                            .heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // This `when` is used as an expression, so it must cover every
                        // SmartDevelopStyle. Adding a new entry will not compile until it is given
                        // an icon here.
                        val icon = when (style) {
                            SmartDevelopStyle.Natural -> Icons.Rounded.WbSunny
                            SmartDevelopStyle.Cinema -> Icons.Rounded.Theaters
                            SmartDevelopStyle.Vintage -> Icons.Rounded.FilterVintage
                        }
                        Icon(
                            icon,
                            contentDescription = null,
                            Modifier.size(24.dp),
                            tint = if (selected) colors.primary else colors.onSurfaceVariant,
                        )
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                style.title,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            )
                            Text(
                                style.description,
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This RadioButton's enabled flag mirrors the row's, so the greyed look
                        // matches the disabled click.
                        RadioButton(selected = selected, onClick = null, enabled = !processing)
                    }
                }
            }

            // Like the style rows, the full row toggles vm.smartAutoEnabled with Role.Switch. The
            // Switch has a null onCheckedChange so it only shows the value.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .toggleable(
                        value = vm.smartAutoEnabled,
                        enabled = !processing,
                        role = Role.Switch,
                        onValueChange = { vm.smartAutoEnabled = it },
                    )
                    .semantics(mergeDescendants = true) {
                        contentDescription = "导入后自动显影"
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f).padding(end = 12.dp)) {
                    Text("导入后自动显影", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "已有编辑照常恢复，不会被覆盖",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Switch(
                    checked = vm.smartAutoEnabled,
                    onCheckedChange = null,
                    enabled = !processing,
                )
            }

            // The progress bar is shown only while an import is running. Its progress lambda
            // divides by at least 1, so a total of 0 gives 0f instead of NaN, and 4 of 8 gives
            // 0.5.
            if (vm.smartImportRunning) {
                LinearProgressIndicator(
                    progress = {
                        vm.smartImportCompleted.toFloat() / vm.smartImportTotal.coerceAtLeast(1)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "正在准备 ${vm.smartImportCompleted}/${vm.smartImportTotal} 张照片",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // The per-photo section appears only when a photo is loaded and its params hold a
            // non-empty smartDevelopStyle string. SmartDevelopStyle.from turns that stored string
            // back into a style for its title.
            if (vm.params.smartDevelopStyle.isNotEmpty() && vm.hasPhoto) {
                HorizontalDivider(color = colors.outlineVariant.copy(alpha = 0.55f))
                Text(
                    "当前照片 · ${SmartDevelopStyle.from(vm.params.smartDevelopStyle).title}",
                    color = colors.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    vm.params.smartDevelopSummary,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The film and paper names are looked up by id in the view model's lists. A
                // missing film becomes an empty string and a missing paper prints nothing, so an
                // unmatched pair renders as just the separator.
                val film = vm.films.firstOrNull { it.id == vm.params.filmId }?.name.orEmpty()
                val paper = vm.papers.firstOrNull { it.id == vm.params.paperId }?.name
                Text(
                    "$film / ${paper ?: ""}",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // smartMessage is shown only when it is non-empty, so an empty message adds no gap to
            // the spaced column.
            if (vm.smartMessage.isNotEmpty()) {
                Text(
                    vm.smartMessage,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "根据亮暗、反差与色彩给出本地建议。选好风格后可继续微调，使用撤销即可恢复。",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // With a photo loaded, the button applies the selected style and then closes the sheet
            // in the same click. Without a photo, a hint explains that the chosen style is for the
            // photos imported next.
            if (vm.hasPhoto) {
                Button(
                    onClick = {
                        vm.applySmartDevelop()
                        onDismiss()
                    },
                    enabled = !processing,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = TheiaShapes.control,
                ) {
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
                    Text("应用到当前照片", modifier = Modifier.padding(start = 6.dp))
                }
            } else {
                Text(
                    "选择用于接下来导入的照片",
                    color = colors.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
