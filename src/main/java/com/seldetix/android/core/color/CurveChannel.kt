/*
 * Names the five tone-curve channels, each with a string key.
 */
package com.seldetix.android.core.color

enum class CurveChannel(val key: String) { RGB("rgb"), LUMA("luma"), RED("red"), GREEN("green"), BLUE("blue") }
