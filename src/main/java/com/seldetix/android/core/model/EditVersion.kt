package com.seldetix.android.core.model

import android.net.Uri

/** One independently selectable edit stack attached to an imported file. */
data class EditVersion(
  val id: String,
  val assetId: String,
  val name: String,
  val isDefault: Boolean,
  val sourceUri: String,
  val sourceName: String,
  val paramsJson: String,
  val revision: Long,
) {
  /**
   * Default owns the original URI. Non-default versions expose an internal copy
   * URI derived from their id.
   */
  val editUri: Uri
    get() = if (isDefault) Uri.parse(sourceUri) else EditVersionUri.forId(id)
}
