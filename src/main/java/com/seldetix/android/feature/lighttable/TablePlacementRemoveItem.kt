/*
 * Renders one lazy-list row as a text button that drops the keyed entry from the canvas state and
 * then runs onDismiss.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.seldetix.android.R

/** このアイテムをテーブルから外して閉じる。 */
@Composable
internal fun LazyItemScope.TablePlacementRemoveItem(
    state: FilmCanvasState,
    key: String,
    onDismiss: () -> Unit,
    enabled: Boolean
) {
                // The click lambda is remembered per state, key and onDismiss, so it is rebuilt
                // only when one of them changes and stays the same object across other
                // recompositions.
                val onClick = remember(
                    state,
                    key,
                    onDismiss
                ) {
                    {
                        // Removal happens before onDismiss, so the state no longer holds the key
                        // when the caller reacts.
                        state.remove(key)
                        onDismiss()
                    }
                }
                TextButton(enabled = enabled, onClick = onClick) {
                    Text(stringResource(R.string.table_remove))
                }
}
