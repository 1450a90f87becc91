/*
 * One variant of an asset, holding its params JSON, revision, schema and render versions, and
 * support level.
 */
package com.seldetix.android.core.model

data class LibraryVariant(
  val id: String,
  val assetId: String,
  val isDefault: Boolean,
  val paramsJson: String,
  val revision: Long,
  val editSchemaVersion: Int,
  val renderVersion: String,
  val support: LibraryEditSupport,
)
