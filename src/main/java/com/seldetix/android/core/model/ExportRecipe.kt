/*
 * Export settings: name, format, resolution, colour space, JPEG quality (default 95) and two keep
 * flags.
 */
package com.seldetix.android.core.model

data class ExportRecipe(
  val name: String,
  val format: String,
  val res: Int,
  val colorSpace: String,
  val jpegQuality: Int = 95,
  val keepCapture: Boolean = true,
  val keepLocation: Boolean = false,
)
