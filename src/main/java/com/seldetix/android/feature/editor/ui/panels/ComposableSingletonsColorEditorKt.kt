/*
 * Holds four fixed Compose lambdas for the color editor: three show reset labels from string
 * resources inside a RowScope, and one draws a 20dp reset icon described by a string resource.
 * Being object properties, each is built once and the same instance is reused wherever it is
 * passed.
 */
package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldetix.android.R

/** Composable-singleton lambdas for editor panel ColorEditor. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsColorEditorKt {
  /**
   * The RowScope receiver goes unused; lambda-1 and lambda-4 show identical reset-all text but
   * stay separate instances with their own keys.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(620695510, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.color_reset_all))
  }) as @Composable RowScope.() -> Unit
  val `lambda-2`: @Composable () -> Unit =
      composableLambdaInstance(2047081443, false, @Composable {
    // The content description lets accessibility services announce the vibrance reset.
    Icon(imageVector = Icons.Rounded.RestartAlt,
        contentDescription = stringResource(R.string.color_reset_vibrance),
        modifier = Modifier.size(20.dp))
  }) as @Composable () -> Unit
  val `lambda-3`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1964922106, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.color_reset_band))
  }) as @Composable RowScope.() -> Unit
  val `lambda-4`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(200335281, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.color_reset_all))
  }) as @Composable RowScope.() -> Unit
}
