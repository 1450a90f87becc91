/*
 * A named, revisioned light-table scene; updatedAt defaults to 0 when unset.
 */
package com.seldetix.android.core.model

data class LightTableProject(
  val id: String,
  val name: String,
  val revision: Long,
  val scene: LightTableScene,
  val updatedAt: Long = 0L,
)
