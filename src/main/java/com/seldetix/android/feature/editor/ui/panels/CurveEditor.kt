package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.feature.editor.EditorViewModel

@Composable
internal fun CurveEditor(vm: EditorViewModel,
    enabled: Boolean,
    navigationSpace: Dp,
    close: () -> Unit,
	modifier: Modifier = Modifier) {
	// Held with remember, not rememberSaveable, so the photo/histogram mode falls back to false
	// whenever the screen is recreated.
	val photoOnly = remember {
		mutableStateOf(false)
	}
	val savedState = rememberSaveableStateHolder()
	// Separate holder for the per-tool saved state inside the workspace.
	val toolState = rememberSaveableStateHolder()

	// Status bar inset comes first, then navigationSpace at the bottom, so the top bar and
	// workspace sit between both.
	Column(
		modifier = Modifier.fillMaxSize().statusBarsPadding().padding(bottom = navigationSpace)
	) {
		Row(
			modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// Both this icon and the text button call close; the icon has no content description.
			IconButton(onClick = close) {
				Icon(Icons.Filled.ArrowBack, contentDescription = null)
			}
			Text(
				text = stringResource(R.string.curve_title),
				modifier = Modifier.weight(1f),
				style = MaterialTheme.typography.titleMedium
			)
			// finishCurveEdit runs before undo so the history step happens after the current curve
			// edit is finished; redo keeps the same order.
			IconButton(
				onClick = {
					vm.finishCurveEdit()
					vm.undo()
				},
				enabled = enabled && vm.canUndo
			) {
				Icon(Icons.Filled.Undo, contentDescription = stringResource(R.string.undo))
			}
			IconButton(
				onClick = {
					vm.finishCurveEdit()
					vm.redo()
				},
				enabled = enabled && vm.canRedo
			) {
				Icon(Icons.Filled.Redo, contentDescription = stringResource(R.string.redo))
			}
			// Unlike undo and redo, this button ignores enabled, and passes true to
			// finishCurveEdit before the mode flips.
			IconButton(
				onClick = {
					vm.finishCurveEdit(true)
					photoOnly.value = !photoOnly.value
				},
				content = {
					Icon(
						imageVector = if (photoOnly.value) Icons.Filled.Photo else Icons.Filled.Timeline,
						contentDescription = stringResource(if (photoOnly.value) R.string.curve_photo_mode else R.string.curve_histogram_mode))
				}
			)
			TextButton(onClick = close) {
				Text(stringResource(R.string.back))
			}
		}
		HorizontalDivider()
		// All curve content is kept under one saved-state key.
		savedState.SaveableStateProvider(key = "curve-workspace") {
			// weight(1f) gives the workspace all height left below the top bar.
			CurveWorkspaceContent(
				vm = vm,
				photoOnly = photoOnly,
				toolState = toolState,
				modifier = Modifier.weight(1f)
			)
		}
	}
}
