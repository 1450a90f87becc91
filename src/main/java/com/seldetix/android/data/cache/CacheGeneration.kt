/*
 * Stores a version string in a stamp file written through AtomicFile, and calls retire before
 * replacing the stamp whenever the stored value differs. A volatile copy lets repeat calls skip
 * the lock, and the check is repeated under the lock.
 */
package com.seldetix.android.data.cache

import android.util.AtomicFile
import java.io.File

internal class CacheGeneration(file: File) {
    private val stamp = AtomicFile(file)
    @Volatile private var ready: String? = null

    fun ensure(expected: String, retire: () -> Unit) {
        if (ready == expected) return
        synchronized(this) {
            if (ready == expected) return
            val bytes = expected.toByteArray()
            // Under 128 bytes, the value always fits in the 128-byte read below, so the comparison
            // sees the whole stored stamp.
            require(bytes.size < 128)
            // A missing or unreadable stamp gives null, which never equals expected, so it counts
            // as changed.
            val current = runCatching {
                stamp.openRead().use { input ->
                    val data = ByteArray(128)
                    var read = 0
                    while (read < data.size) {
                        val value = input.read(data, read, data.size - read)
                        if (value <= 0) break
                        read += value
                    }
                    String(data, 0, read)
                }
            }.getOrNull()
            if (current != expected) {
                // If retire throws, no stamp is written and ready stays unset, so the next call
                // retries.
                retire()
                val output = stamp.startWrite()
                try {
                    output.write(bytes)
                    stamp.finishWrite(output)
                } catch (error: Throwable) {
                    stamp.failWrite(output)
                    throw error
                }
            }
            ready = expected
        }
    }
}
