/*
 * Lightweight project listing entry holding the id, display name, revision counter and updatedAt
 * value.
 */
package com.seldetix.android.core.model

data class TableProjectSummary(
    val id: String,
    val name: String,
    val revision: Long,
    val updatedAt: Long,
)
