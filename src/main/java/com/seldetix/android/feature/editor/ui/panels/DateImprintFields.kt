/*
 * Lets the user edit the two imprint texts kept in the view model's params and asks for a new
 * render after each change. Under each field a note says whether the photo's metadata holds that
 * part. The button refills both texts through the view model and is enabled only when the metadata
 * reports itself available.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.components.ActionButton

/**
 * The imprint's date text and the shooting-data text used by the "data" style, each noting whether
 * the photo carries that part, and a button that refills both from the photo.
 */
@Composable
fun DateImprintFields(vm: EditorViewModel) {
    // Each field assigns p's property directly and then calls scheduleRender, so the preview shows
    // the typed text without waiting for any other step.
    val p = vm.params
    // The found note is shown when the photo's text is non-empty. Otherwise the missing note is
    // shown, whatever the field itself holds.
    val photo = vm.dateImprintMetadata
    OutlinedTextField(
        value = p.dateImprintText,
        onValueChange = { p.dateImprintText = it; vm.scheduleRender() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.date_imprint_date)) },
        supportingText = {
            Text(stringResource(if (photo.dateText.isNotEmpty()) R.string.date_imprint_date_found else R.string.date_imprint_date_missing))
        },
        singleLine = true,
    )
    OutlinedTextField(
        value = p.dateImprintDataText,
        onValueChange = { p.dateImprintDataText = it; vm.scheduleRender() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.date_imprint_data)) },
        supportingText = {
            Text(stringResource(if (photo.dataText.isNotEmpty()) R.string.date_imprint_data_found else R.string.date_imprint_data_missing))
        },
        singleLine = true,
    )
    // The button depends only on photo.available, not on what the fields hold, so it can overwrite
    // text the user typed.
    ActionButton(stringResource(R.string.date_imprint_use_photo), onClick = { vm.usePhotoDateImprint() }, enabled = photo.available)
    Text(
        stringResource(R.string.date_imprint_photo_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
