/*
 * Holds the content lambdas that DarkroomTopBar passes to its help, reset, undo and redo buttons.
 * Each one is a val in an object, so every call site reuses the same instance. The RowScope
 * lambdas fit TextButton's content slot, and the plain ones fit IconButton's.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldetix.android.R

internal object DarkroomChromeSlots {
    internal val helpTextContent: @Composable RowScope.() -> Unit = {
        Text("帮助", fontSize = 12.sp)
    }

    /**
     * This uses the same 12sp size as help, so the two text buttons match.
     */
    internal val resetTextContent: @Composable RowScope.() -> Unit = {
        Text("重置", fontSize = 12.sp)
    }

    /**
     * The undo and redo icons are 20dp, the same size as the back and compare icons in the top
     * bar.
     */
    internal val undoIconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_darkroom_undo_2),
            contentDescription = "撤销",
            modifier = Modifier.size(20.dp),
        )
    }

    internal val redoIconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_darkroom_redo_2),
            contentDescription = "重做",
            modifier = Modifier.size(20.dp),
        )
    }
}
