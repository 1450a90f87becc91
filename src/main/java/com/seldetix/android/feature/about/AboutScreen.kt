/*
 * Shows a static page: a top bar whose back button calls onBack, then a scrolling column of three
 * fixed text lines. It keeps no state beyond the scroll position. Closing the page is left to the
 * caller through onBack.
 */
package com.seldetix.android.feature.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** About page: an opaque full page with a back action. */
@Composable
fun AboutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The Surface paints the theme background over the whole modifier area, so whatever lies
    // beneath stays hidden while this page is shown.
    Surface(modifier, color = MaterialTheme.colorScheme.background) {
        // systemBarsPadding keeps the bar and the text clear of the status and navigation bars.
        Column(Modifier.systemBarsPadding()) {
            // heightIn gives the bar a 56dp minimum height but lets larger fonts make it taller.
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The string passed to Icon is its accessibility content description, not visible
                // text.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
                Text("关于", style = MaterialTheme.typography.titleMedium)
            }
            // Only this inner column scrolls, so the back bar stays fixed above the body text.
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("胶片暗房", style = MaterialTheme.typography.titleLarge)
                Text("按拍摄、放印、调色的顺序模拟胶片冲洗，再导出照片。")
                Text("所有调整只保存为编辑记录，原片始终保留。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
