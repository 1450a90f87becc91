package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R
import com.seldetix.android.core.model.EditPreset

@Composable
private fun EditRenameIcon(preset: EditPreset) {
    // The description includes the preset name, so each row's edit icon is announced with its own
    // preset rather than a generic label.
    Icon(
        Icons.Rounded.Edit,
        stringResource(R.string.edit_rename_named, preset.name),
        Modifier.size(20.dp)
    )
}
