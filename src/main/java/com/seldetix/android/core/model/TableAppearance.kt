/*
 * Maps stored ids to appearances; unknown ids throw IllegalStateException with
 * TABLE_FUTURE_VERSION.
 */
package com.seldetix.android.core.model

enum class TableAppearance(val id: String) {
    ORIGINAL("original"),
    EDITED("edited");

    companion object {
        fun fromId(id: String): TableAppearance =
                entries.firstOrNull { it.id == id } ?: error("TABLE_FUTURE_VERSION")
    }
}
