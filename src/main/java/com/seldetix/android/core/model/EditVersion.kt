package com.seldetix.android.core.model

import android.net.Uri
import org.json.JSONObject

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

  /** The imported file this version was made from. */
  val baseUri: Uri
    get() = Uri.parse(sourceUri)

  /** The stack's on/off modules (the `*_active` flags of its params). */
  val state: EditVersionState
    get() = JSONObject(paramsJson).let { json ->
      EditVersionState(json.keys().asSequence().filter { it.endsWith("_active") }.associateWith { json.optBoolean(it) })
    }
}

data class EditVersionState(val modules: Map<String, Boolean>) {
  val enabledCount: Int
    get() = modules.count { it.value }
}
