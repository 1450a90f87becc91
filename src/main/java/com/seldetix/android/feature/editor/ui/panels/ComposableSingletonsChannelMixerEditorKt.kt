package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

/** Composable-singleton lambdas for editor panel ChannelMixerEditor. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsChannelMixerEditorKt {
  /**
   * Each entry is one shared instance, so a slot given it sees the same reference on every
   * recomposition. The false flag marks it untracked, as it captures nothing.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-268689552, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_all))
  }) as @Composable RowScope.() -> Unit
  val `lambda-2`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-463891052, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_output))
  }) as @Composable RowScope.() -> Unit
  /**
   * Same text as lambda-1, but its own key keeps it a separate composition group.
   */
  val `lambda-3`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-1496607733, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.mixer_reset_all))
  }) as @Composable RowScope.() -> Unit
}
