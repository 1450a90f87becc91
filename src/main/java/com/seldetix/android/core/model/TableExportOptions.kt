/*
 * Export settings with defaults; validated throws IllegalArgumentException with an error key on
 * the first failed rule, else returns this instance.
 */
package com.seldetix.android.core.model

data class TableExportOptions(
    val mode: TableOutputMode = TableOutputMode.POSTER,
    val paper: TablePaper = TablePaper.LAYOUT,
    val format: TableOutputFormat = TableOutputFormat.PNG,
    val longEdge: Int = 2400,
    val transparent: Boolean = false,
    val title: String = "",
    val date: String = "",
    val numbered: Boolean = false,
    val shadows: Boolean = true,
    val latestEdits: Boolean = false,
    val viewport: Boolean = false,
) {
    fun validated(): TableExportOptions {
        // Only 1600 or 2400 are accepted.
        require(longEdge == 1600 || longEdge == 2400) { "TABLE_EXPORT_CAPACITY" }
        // Transparency is allowed only with PNG output.
        require(!transparent || format == TableOutputFormat.PNG) { "TABLE_EXPORT_TRANSPARENCY" }
        require(title.isEmpty() || AlbumNames.normalize(title) == title) { "TABLE_EXPORT_TITLE" }
        // Date: at most 32 characters, none of them control characters.
        require(date.length <= 32 && date.none(Char::isISOControl)) { "TABLE_EXPORT_TITLE" }
        return this
    }
}
