/*
 * Grades a 16-bit RGBA frame strip by strip into an ARGB bitmap through the grade's native row
 * call and builds one 768-bin histogram. When pairing is allowed, a single background worker
 * grades the next strip while the caller grades the current one, so each loop step writes two
 * strips. The semaphore lets only one render at a time use the worker; other renders run serially
 * on the caller's thread.
 */
package com.seldetix.android.engine

import android.graphics.Bitmap
import android.os.Process
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import kotlin.math.max

/** Renders strips natively, preparing the following strip on a background worker when possible. */
object DisplayStripRenderer {
    /**
     * The single permit is held from tryAcquire until the finally block of the render that took
     * it.
     */
    private val available = Semaphore(1)
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread({
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "TheiaDisplayStrip").apply { isDaemon = true }
        }

    fun render(
        input: ShortArray,
        width: Int,
        height: Int,
        grade: Grade,
        bitmap: Bitmap,
        checkCancelled: () -> Unit,
    ): Histogram {
        val rows = minOf(32, height, max(1_048_576 / width, 1))
        // tryAcquire is checked last, so the permit is taken only when the other conditions hold,
        // and it is released only when canPair is true.
        val canPair =
            Runtime.getRuntime().availableProcessors() > 1 &&
                width.toLong() * height >= 1_000_000L &&
                !grade.isIdentity &&
                available.tryAcquire()
        var pending: Future<*>? = null
        var nextArgb: IntArray? = null
        try {
            val strip = IntArray(width * rows)
            // Bins 0–255 hold red, 256–511 green and 512–767 blue, summed over every strip the
            // caller grades.
            val histogram = IntArray(256 * 3)
            val helperArgb = if (canPair) IntArray(width * rows) else null
            val helperHistogram = if (canPair) IntArray(256 * 3) else null
            var row = 0
            while (row < height) {
                checkCancelled()
                val count = minOf(rows, height - row)
                val nextStart = row + count
                val nextCount = minOf(rows, height - nextStart)
                if (canPair && nextCount > 0) {
                    nextArgb = helperArgb
                    pending = worker.submit {
                        // The worker writes only to helperArgb and helperHistogram, so the two
                        // threads never share an output buffer.
                        grade.nativeArgbRows(input, nextStart * width * 4, width, height,
                            nextStart, nextCount, helperArgb!!, helperHistogram!!)
                    }
                }
                grade.nativeArgbRows(input, row * width * 4, width, height, row, count, strip, histogram)
                bitmap.setPixels(strip, 0, width, 0, row, width, count)
                row = nextStart
                val completed = pending
                if (completed != null) {
                    try {
                        // Waits for the helper strip and rethrows any failure from it without the
                        // ExecutionException wrapper.
                        completed.get()
                    } catch (failure: ExecutionException) {
                        throw failure.cause ?: failure
                    }
                    checkCancelled()
                    bitmap.setPixels(nextArgb!!, 0, width, 0, row, width, nextCount)
                    pending = null
                    row += nextCount
                }
            }
            // The worker accumulates into its own histogram; merge it once at the end.
            if (helperHistogram != null) {
                repeat(256 * 3) { histogram[it] += helperHistogram[it] }
            }
            return Histogram(
                histogram.copyOfRange(0, 256),
                histogram.copyOfRange(256, 512),
                histogram.copyOfRange(512, 768),
            )
        } finally {
            // Waits for any helper that is still running and ignores its outcome, so the worker is
            // idle before another render can take the permit.
            runCatching { pending?.get() }
            if (canPair) available.release()
        }
    }
}
