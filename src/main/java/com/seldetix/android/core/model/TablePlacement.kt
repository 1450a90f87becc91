/*
 * Places one TableSource on a surface with position, size, an optional rotation and a mirror flag.
 */
package com.seldetix.android.core.model

data class TablePlacement(
    val id: String,
    val source: TableSource,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rotation: Float = 0f,
    val flipped: Boolean = false,
)
