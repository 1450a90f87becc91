/*
 * A single-method interface that reports whether a raw decode is cancelled.
 */
package com.seldetix.android.engine

fun interface RawDecodeCancellation {
    fun isCancelled(): Boolean
}
