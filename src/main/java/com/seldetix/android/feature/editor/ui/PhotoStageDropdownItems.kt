/*
 * Builds two menu entries: photo info closes the menu and sets showInfo to true, while delete
 * closes the menu and then asks the view model to remove the current photo.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldetix.android.feature.editor.EditorViewModel

// Content of the photo stage overflow menu: show photo info, remove the current photo.
@Composable
internal fun ColumnScope.PhotoStageDropdownItems(
    showInfo: MutableState<Boolean>,
    vm: EditorViewModel,
    showMenu: MutableState<Boolean>,
) {
    // Remembered with showInfo as the key, so the lambda is rebuilt only when a different state
    // object is passed; the showMenu it captures is the one from that time.
    val onShowInfo = remember(showInfo) {
        {
            showMenu.value = false
            showInfo.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("照片信息") },
        onClick = onShowInfo,
        leadingIcon = { Icon(Icons.Outlined.Info, contentDescription = null) },
    )
    // Rebuilt only when the view model instance changes.
    val onRemove = remember(vm) {
        { removeCurrentPhotoAndHide(vm, showMenu) }
    }
    DropdownMenuItem(
        text = { Text("删除照片") },
        onClick = onRemove,
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
    )
}

private fun removeCurrentPhotoAndHide(
    vm: EditorViewModel,
    showMenu: MutableState<Boolean>,
) {
    // Closing first means the menu is hidden even if removeCurrentPhoto throws.
    showMenu.value = false
    vm.removeCurrentPhoto()
}
