/*
 * Pairs ARGB pixels with an optional histogram; data-class equality compares arrays by reference.
 */
package com.seldetix.android.engine

data class GradedFrame(val argb: IntArray, val histogram: Histogram?)
