package com.seldetix.android.engine

/** One entry of the material catalog. */
data class Stock(
    val id: String,
    val name: String,
    /** "filming" = camera-original film; "printing" = print emulsion. */
    val stage: String,
    val type: String,              // "negative" | "positive"
    val targetPrint: String?,
    val monochrome: Boolean = false,
    val antihalation: String = "",
    val derivedFrom: String? = null
)
