/*
 * Renders the save action of the table project panel: a click runs beforeSave, then one of three
 * controller calls chosen by target and controller.current, and each call is given a callback that
 * dismisses the panel. The button stays disabled while the name is invalid or the controller has a
 * request pending.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldetix.android.core.model.TableProjectSummary

@Composable
private fun TableProjectPanelsSaveButton(
    beforeSave: () -> Unit,
    target: TableProjectSummary?,
    controller: LightTableProjectsController,
    ui: TableProjectUiState,
    available: List<ViewingPhoto>,
    draft: FilmCanvasState,
    valid: Boolean,
    nameState: MutableState<String>,
) {
    // The click lambda is remembered against its inputs, so a new one is built only when one of
    // them changes. nameState is not among the keys, but its value is read at click time, so the
    // latest typed name is still used.
    TextButton(
        onClick =
            remember(
                beforeSave,
                target,
                controller,
                ui,
                available,
                draft,
            ) {
                {
                    beforeSave()

                    // Renames an existing project, otherwise creates the first one or saves a copy under the new name.
                    when {
                        target != null -> {
                            controller.rename(
                                target,
                                nameState.value,
                                { dismiss(ui, controller) },
                            )
                        }

                        controller.current == null -> {
                            controller.create(
                                nameState.value,
                                available,
                                draft,
                                { dismiss(ui, controller) },
                            )
                        }

                        else -> {
                            // Unlike create, saveAs is not passed the draft canvas state, only the
                            // name and the available photos.
                            controller.saveAs(
                                nameState.value,
                                available,
                                { dismiss(ui, controller) },
                            )
                        }
                    }
                }
            },
        enabled = valid && !controller.pending,
        content = { Text(stringResource(R.string.table_save)) },
    )
}
