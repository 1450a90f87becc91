package com.seldetix.android.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldetix.android.engine.Stock
import com.seldetix.android.feature.editor.EditorViewModel

/** Row content for each stock in the filter list; a click selects it as paper or film. */
class StockFilterItemContent(
  val items: List<Stock>,
  val selectedId: String,
  val enabled: Boolean,
  val paperTab: Boolean,
  val vm: EditorViewModel,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val s = items[index]
    // paperTab, fixed when this object is built, decides whether a click calls selectPaper or
    // selectFilm; selected needs an exact id match.
    StockFilterItem(
      stock = s,
      selected = s.id == selectedId,
      enabled = enabled,
      onClick = { applyStock(s, paperTab, vm) },
    )
  }
}

internal fun applyStock(s: Stock, paperTab: Boolean, vm: EditorViewModel) {
  if (paperTab) vm.selectPaper(s.id) else vm.selectFilm(s.id)
}
