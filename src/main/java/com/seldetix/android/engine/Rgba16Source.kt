/*
 * Lets consumers pull a width-by-height image in bands of rows into a caller-supplied ShortArray.
 */
package com.seldetix.android.engine

/** 按行读取的 RGBA16 图像源。 */
interface Rgba16Source {
    val width: Int
    val height: Int
    fun readRows(y: Int, rows: Int, destination: ShortArray)
}
