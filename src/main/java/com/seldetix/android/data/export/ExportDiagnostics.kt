/*
 * Wraps an export stage so that its elapsed time, outcome and current managed and native heap
 * usage are logged once, whether it returns or throws.
 */
package com.seldetix.android.data.export

import android.os.Debug
import android.os.SystemClock
import android.util.Log

internal inline fun <T> measureExport(stage: String, operation: () -> T): T {
  val started = SystemClock.elapsedRealtime()
  var completed = false
  // completed becomes true only after operation returns, so a thrown exception is logged as
  // completed=false and then propagates unchanged.
  try { return operation().also { completed = true } } finally {
    val runtime = Runtime.getRuntime()
    Log.i("SpkExport", "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - started} completed=$completed managed_bytes=${runtime.totalMemory() - runtime.freeMemory()} native_bytes=${Debug.getNativeHeapAllocatedSize()}")
  }
}
