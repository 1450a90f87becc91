/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.seldetix.android.feature.library

class StockFilterItemsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
