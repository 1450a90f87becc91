/*
 * Immutable 2D vector with add, subtract and scale operators, plus dot product, cross product and
 * Euclidean length.
 */
package com.seldetix.android.core.model

import kotlin.math.sqrt

data class TablePoint(val x: Float, val y: Float) {
    operator fun plus(other: TablePoint) = TablePoint(x + other.x, y + other.y)
    operator fun minus(other: TablePoint) = TablePoint(x - other.x, y - other.y)
    operator fun times(value: Float) = TablePoint(x * value, y * value)
    fun dot(other: TablePoint) = x * other.x + y * other.y
    /**
     * Gives the z part of the 3D cross product, whose sign shows turn direction: (1,0) cross (0,1)
     * = 1.
     */
    fun cross(other: TablePoint) = x * other.y - y * other.x
    fun length() = sqrt(dot(this))
}
