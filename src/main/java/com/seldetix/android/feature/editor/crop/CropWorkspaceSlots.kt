/*
 * Holds three composable label lambdas for the crop workspace, each with a RowScope receiver so it
 * fits row-shaped content slots such as button content.
 */
package com.seldetix.android.feature.editor.crop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels used by the crop workspace.
 */
internal object CropWorkspaceSlots {
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  /**
   * Only this label uses the theme's primary color.
   */
  internal val finishLabel: @Composable RowScope.() -> Unit = {
    Text(text = "完成裁剪", color = MaterialTheme.colorScheme.primary)
  }

  internal val resetLabel: @Composable RowScope.() -> Unit = {
    Text(text = "重置")
  }
}
