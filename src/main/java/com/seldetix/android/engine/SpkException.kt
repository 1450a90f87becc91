/*
 * A message-only exception, thrown for unreadable input, cancellation and low memory.
 */
package com.seldetix.android.engine

open class SpkException(message: String) : Exception(message)
