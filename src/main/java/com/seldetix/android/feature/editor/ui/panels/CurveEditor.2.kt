package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.seldetix.android.R
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaShapes

// Curve panel entry: a header with the curve summary and a button that opens the
// full-screen curve editing dialog.
@Composable
fun CurveEditor(model: EditorViewModel) {
    // Keyed on the photo URI, so loading another photo resets this to closed. Otherwise it
    // survives recreation.
    val isOpen = rememberSaveable(model.currentUri) { mutableStateOf(false) }
    val isPhotoOnly = rememberSaveable(model.currentUri) { mutableStateOf(false) }
    // Both holders are created outside the dialog's if block. They stay alive while the dialog is
    // closed and reopened for the same panel.
    val dialogState = rememberSaveableStateHolder()
    val panelState = rememberSaveableStateHolder()
    // The dialog gets the same flag. If an export or crop starts while it is open, its controls
    // are disabled but it stays open.
    val contentEnabled = model.hasPhoto && !model.busy && !model.isCropping && !model.isExporting &&
        !model.isBatchExporting
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    Column(
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = {
                            Text(
                                text = stringResource(R.string.curve_title),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                text =
                                    stringResource(
                                        if (model.params.unreadableToneCurves != null) {
                                            // Checked first, so curves that could not be read are
                                            // never reported as default or changed.
                                            R.string.curve_unsupported
                                        } else if (model.params.toneCurves.isDefault()) {
                                            R.string.curve_entry_summary
                                        } else {
                                           R.string.curve_entry_changed
                                        },
                                    ),
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        },
                    )
                    OutlinedButton(
                        onClick = {
                            isPhotoOnly.value = false
                            isOpen.value = true
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = contentEnabled,
                        shape = TheiaShapes.control,
                        content = { curveButtonLabel() },
                    )
                },
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
            )
        },
    )
   if (isOpen.value) {
           // Back, outside tap and the explicit close all run this path, so the edit is always
           // finished with true. Clearing isPhotoOnly makes the next open start in the normal
           // view.
           val closeDialog = {
               model.finishCurveEdit(true)
               isPhotoOnly.value = false
               isOpen.value = false
           }
           // The dialog draws under the system bars, so its content needs this padding. It is
           // never less than 24dp: a 16dp gesture bar gives 24dp, and a 48dp button bar keeps
           // 48dp.
           val bottomInset =
               WindowInsets.navigationBars
                   .asPaddingValues()
                   .calculateBottomPadding()
                   .coerceAtLeast(24.dp)
           // Turning off the platform width and decor fitting lets the Surface fill the whole
           // screen edge to edge.
           Dialog(
               onDismissRequest = closeDialog,
               properties =
                   DialogProperties(
                       usePlatformDefaultWidth = false,
                       decorFitsSystemWindows = false,
                   ),
               content = {
                   Surface(
                       modifier = Modifier.fillMaxSize(),
                       color = MaterialTheme.colorScheme.background,
                       content = {
                           curveEditorDialogContent(
                               bottomInset = bottomInset,
                               dialogState = dialogState,
                               closeDialog = closeDialog,
                               model = model,
                               controlsEnabled = contentEnabled,
                               isPhotoOnly = isPhotoOnly,
                               panelState = panelState,
                           )
                       },
                   )
               },
           )
       }
   }
