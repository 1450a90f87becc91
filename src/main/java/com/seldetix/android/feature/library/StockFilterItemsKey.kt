/*
 * Maps an index to the key of the stock at that position.
 */
package com.seldetix.android.feature.library

import com.seldetix.android.engine.Stock

class StockFilterItemsKey(
  val key: (Any) -> Any,
  val items: List<Stock>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key.invoke(item)
  }
}
