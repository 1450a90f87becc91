package com.seldetix.android.feature.lighttable

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.core.model.TableProjectSummary

/**
 * Dialog and prompt state of the light-table project screens.
 */
@Stable
internal class TableProjectUiState {
    var naming by mutableStateOf(false)
    var rename by mutableStateOf<TableProjectSummary?>(null)
    var deletion by mutableStateOf<TableProjectSummary?>(null)
    var leave by mutableStateOf<(() -> Unit)?>(null)
    var placement by mutableStateOf<String?>(null)
    var adding by mutableStateOf(false)

    /**
     * Runs [action] unless the controller is pending; with unsaved changes the
     * action is held in [leave] instead.
     */
    fun request(controller: LightTableProjectsController, action: () -> Unit) {
        // While the controller is pending, the request is dropped, not queued.
        if (controller.pending) return
        // With unsaved changes, a newer request replaces any action already held in leave.
        if (controller.dirty) leave = action else action()
    }
}
