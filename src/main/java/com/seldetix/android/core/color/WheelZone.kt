/*
 * Names the four wheel zones, each with a lowercase string key.
 */
package com.seldetix.android.core.color

enum class WheelZone(val key: String) { MASTER("master"), SHADOWS("shadows"), MIDTONES("midtones"), HIGHLIGHTS("highlights") }
