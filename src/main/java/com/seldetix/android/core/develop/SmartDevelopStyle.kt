/*
 * Defines the three preset styles with the ids used for lookup; from maps any unknown id to
 * Cinema.
 */
package com.seldetix.android.core.develop

enum class SmartDevelopStyle(val id: String, val title: String, val description: String) {
    Natural("natural", "自然耐看", "保留现场色彩，柔和修整明暗"),
    Cinema("cinema", "电影浓郁", "更有层次的反差与电影胶片色彩"),
    Vintage("vintage", "轻柔复古", "温润色彩、柔和影调与适量颗粒");

    companion object {
        fun from(id: String): SmartDevelopStyle = entries.firstOrNull { it.id == id } ?: Cinema
    }
}
