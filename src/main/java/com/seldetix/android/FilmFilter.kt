/*
 * Five film categories with display labels; All is declared first, at ordinal zero.
 */
package com.seldetix.android

enum class FilmFilter(val label: String) {
    All("全部"),
    Negative("彩色负片"),
    Positive("正片"),
    Monochrome("黑白"),
    Cinema("电影胶片"),
}
