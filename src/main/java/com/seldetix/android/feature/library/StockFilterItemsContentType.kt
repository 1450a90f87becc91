/*
 * Turns a per-stock content-type function into an index-based one by reading items[index].
 */
package com.seldetix.android.feature.library

import com.seldetix.android.engine.Stock

class StockFilterItemsContentType(
  val contentType: (Any) -> Any?,
  val items: List<Stock>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType.invoke(item)
  }
}
