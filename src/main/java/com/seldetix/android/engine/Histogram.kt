/*
 * Holds separate count arrays for the red, green and blue channels.
 */
package com.seldetix.android.engine

class Histogram(val r: IntArray, val g: IntArray, val b: IntArray)
