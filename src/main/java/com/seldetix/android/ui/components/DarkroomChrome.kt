/*
 * Defines the editor's dark chrome colours and the top bar that uses them. DarkroomTopBar keeps no
 * state of its own: every flag comes in as a parameter and every tap goes out through a callback.
 * The caller therefore owns undo history, compare state and what the more menu shows. The row
 * always draws the back button and title, then stops early when actions are hidden or export mode
 * is on.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

/**
 * Navigation fills the bar background, and selected marks the compare toggle while comparing is
 * on.
 */
object DarkroomChrome {
    val navigation = Color(0xFF222222)
    val selected = Color(0xFF3B301E)
}

/**
 * Editor top bar: back, the title, and the actions, hidden while [canShowActions] is false. In
 * [exportMode] the only action is help; otherwise undo, redo, compare, reset and a "more" anchor
 * that hosts [moreMenuContent].
 */
@Composable
fun DarkroomTopBar(
    title: String,
    fullParameters: Boolean,
    exportMode: Boolean,
    canShowActions: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    canCompare: Boolean,
    comparing: Boolean,
    onBack: () -> Unit,
    onOpenMore: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onToggleCompare: () -> Unit,
    onReset: () -> Unit,
    onHelp: () -> Unit,
    moreMenuContent: @Composable () -> Unit,
) {
    // contentColor White becomes the default tint and text colour for the children, so only the
    // compare icon sets its own tint.
    Surface(Modifier.fillMaxWidth(), color = DarkroomChrome.navigation, contentColor = Color.White) {
        // heightIn lets the bar grow for larger text but never drop below 56dp.
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(painterResource(R.drawable.ic_darkroom_arrow_left), "返回", Modifier.size(20.dp))
            }
            // weight(1f) gives the title all the width left after the fixed buttons, so a long
            // title ellipsizes on one line instead of pushing the actions off screen.
            Text(
                title,
                Modifier.weight(1f).padding(horizontal = 4.dp),
                style = if (fullParameters) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This returns from the Row lambda only: back and title stay, and every action is
            // skipped.
            if (!canShowActions) return@Row
            // Export mode shows help as the only action and skips all edit controls.
            if (exportMode) {
                TextButton(onClick = onHelp, content = DarkroomChromeSlots.helpTextContent)
                return@Row
            }
            // enabled = false greys the button and blocks onUndo and onRedo.
            IconButton(onClick = onUndo, enabled = canUndo, content = DarkroomChromeSlots.undoIconContent)
            IconButton(onClick = onRedo, enabled = canRedo, content = DarkroomChromeSlots.redoIconContent)
            // onCheckedChange ignores the new value and calls onToggleCompare, so the toggle only
            // shows as checked once the caller passes comparing back as true.
            IconToggleButton(
                checked = comparing,
                onCheckedChange = { onToggleCompare() },
                modifier = if (comparing) Modifier.background(DarkroomChrome.selected, CircleShape) else Modifier,
                enabled = canCompare,
            ) {
                // The description changes with state, so screen readers announce whether a tap
                // turns compare on or off.
                Icon(
                    painterResource(R.drawable.ic_darkroom_columns_2),
                    if (comparing) "关闭前后对比" else "前后对比",
                    Modifier.size(20.dp),
                    tint = if (comparing) MaterialTheme.colorScheme.primary else Color.White,
                )
            }
            TextButton(onClick = onReset, content = DarkroomChromeSlots.resetTextContent)
            // The Box wraps both the button and moreMenuContent, so a menu composed here is laid
            // out relative to the more button.
            Box {
                IconButton(onClick = onOpenMore) { Icon(Icons.Rounded.MoreVert, "更多") }
                // This is composed on every pass, so the content must handle its own visibility;
                // the bar only reports the tap through onOpenMore.
                moreMenuContent()
            }
        }
    }
}
