/*
 * The two support levels a LibraryVariant carries: LEGACY or PRESERVED_READ_ONLY.
 */
package com.seldetix.android.core.model

enum class LibraryEditSupport {
  LEGACY,
  PRESERVED_READ_ONLY,
}
