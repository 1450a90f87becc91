package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.EditPreset

@Composable
private fun EditDeleteIcon(preset: EditPreset) {
    // The description includes the preset name, so screen readers can tell which preset each row's
    // delete icon removes.
    Icon(
        Icons.Rounded.DeleteOutline,
        stringResource(R.string.edit_delete_named, preset.name),
        Modifier.size(20.dp)
    )
}
