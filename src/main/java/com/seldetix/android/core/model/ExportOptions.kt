package com.seldetix.android.core.model

/**
 * Values are unchecked here. ExportFrameRequest requires only resolution >= 0.
 */
data class ExportOptions(
  val format: String,
  val resolution: Int,
  val colorSpace: String,
  val jpegQuality: Int,
  val keepCapture: Boolean,
  val keepLocation: Boolean,
  val correctLens: Boolean,
) {
  /** Only TIFF keeps the chosen color space; every other format exports sRGB. */
  val outputColorSpace: String
    get() = if (format == "TIFF") colorSpace else "sRGB"
}
