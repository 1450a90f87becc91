/*
 * Checks an edit JSON's halation fields, failing with FUTURE_EDIT_READ_ONLY on an unknown model
 * version and INVALID_EDIT_PAYLOAD on headroom outside 0–8; absent keys pass.
 */
package com.seldetix.android.core.model

import org.json.JSONObject

enum class HalationModel(val version: Int) {
  CLASSIC(1),
  BACK_REFLECTION(2),
  ;

  companion object {
    fun requireReadable(json: JSONObject) {
      if (json.has("halation_model_version")) {
        val value = json.get("halation_model_version")
        // Matched as doubles, so 2 or 2.0 both select BACK_REFLECTION, while a string "2" fails.
        check(value is Number && entries.any { it.version.toDouble() == value.toDouble() }) {
          "FUTURE_EDIT_READ_ONLY"
        }
      }
      if (json.has("halation_headroom_ev")) {
        val value = json.get("halation_headroom_ev")
        check(value is Number && value.toDouble().isFinite() && value.toDouble() in 0.0..8.0) {
          "INVALID_EDIT_PAYLOAD"
        }
      }
    }
  }
}
