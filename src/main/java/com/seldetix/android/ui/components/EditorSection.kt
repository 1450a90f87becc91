/*
 * Builds a collapsible panel for editor controls. Tapping the header row flips a saved flag, and
 * that flag decides whether the caller's content is composed at all. A divider closes every
 * section, so stacked sections read as a list.
 */
package com.seldetix.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldetix.android.ui.theme.TheiaTokens

/**
 * Collapsible section: a header with the title and a one-line summary, then the content while
 * open. The open state is saveable and starts from the flag, which callers name expanded or
 * defaultExpanded.
 */
@Composable
fun EditorSection(
    title: String,
    summary: String,
    expanded: Boolean = true,
    defaultExpanded: Boolean = expanded,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With no key, rememberSaveable reads defaultExpanded only on first composition. Later changes
    // to expanded or defaultExpanded from the caller are ignored, and the tapped state is restored
    // after recreation.
    var open by rememberSaveable { mutableStateOf(defaultExpanded) }
    Column(Modifier.fillMaxWidth()) {
        // The whole row is the click target, at least 56dp tall. clickable comes before padding,
        // so the ripple covers the padded area too.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable { open = !open }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the titles the space left after the icon, so a long summary is cut
            // with an ellipsis instead of pushing the chevron off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, color = TheiaTokens.paper)
                Text(
                    summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = TheiaTokens.paperMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chevron has no description because it only mirrors the open state, which tapping
            // the row changes.
            Icon(
                if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = TheiaTokens.paperMuted,
            )
        }
        // While closed, the content is not composed at all. Any state remembered inside it is
        // dropped and starts fresh when the section reopens.
        if (open) {
            Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), content = content)
        }
        HorizontalDivider(color = TheiaTokens.line)
    }
}
