package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.seldetix.android.R

/** Composable-singleton lambdas for editor panel ColorWheelEditor. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsColorWheelEditorKt {
  /**
   * Both take a RowScope receiver to match row-based slots such as a button's content; the ignored
   * parameter is that receiver.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(-800051280, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.wheels_reset_all))
  }) as @Composable RowScope.() -> Unit
  val `lambda-2`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1510365140, false, @Composable { _: RowScope ->
    Text(stringResource(R.string.wheels_reset_zone))
  }) as @Composable RowScope.() -> Unit
}
