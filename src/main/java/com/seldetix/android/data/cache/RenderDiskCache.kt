/*
 * Stores rendered images with four 16-bit channels per pixel as files in one directory, each named
 * by a 64-hex-digit key and starting with a fixed header (dimensions, payload size, CRC32 of the
 * payload, key bytes). put streams a source in row strips into a temporary file, writes the header
 * last, then under the cache's lock trims space and renames the file into place. acquire validates
 * the header and checksum and returns a Lease that reads rows back from the open file. A per-key
 * lease count in a map guarded by the cache's monitor keeps leased entries from being evicted,
 * replaced or cleared. Closing a lease releases its count and trims again.
 */
package com.seldetix.android.data.cache

import com.seldetix.android.engine.Rgba16Source
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import kotlin.math.min

/**
 * maxBytes bounds the total size of entry files, headers included; now is used only for expiry,
 * while modification times are set from the system clock.
 */
class RenderDiskCache(
    private val directory: File,
    private val maxBytes: Long,
    private val maxAgeMillis: Long = Long.MAX_VALUE,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Number of open leases per key; close removes a key once its count reaches zero. Every access
     * happens while holding this cache's monitor.
     */
    private val leases = mutableMapOf<String, Int>()

    init {
        // The budget must hold at least one header, or no entry could ever be stored.
        require(maxBytes >= HEADER_BYTES)
        if (!directory.isDirectory) check(directory.mkdirs()) { "Cannot create render cache" }
        // Leftovers from interrupted writes are never valid entries.
        directory.listFiles()?.filter { it.name.endsWith(".partial") }?.forEach(File::delete)
        // Applies the byte budget and expiry to entries left from earlier runs.
        trim()
    }

    fun put(key: String, source: Rgba16Source, checkCancelled: () -> Unit = {}): Boolean {
        validateKey(key)
        val payload = payloadBytes(source.width, source.height)
        // A 100x50 image needs 5000 * 8 = 40000 payload bytes; images over the budget are refused
        // before any file is created.
        if (payload > maxBytes - HEADER_BYTES) return false
        // The temporary file lives in the cache directory, so publishing is a rename within one
        // directory, and an interrupted write leaves only a .partial file for init to delete.
        val temporary = File.createTempFile("render-", ".partial", directory)
        var published = false
        try {
            RandomAccessFile(temporary, "rw").use { output ->
                val crc = CRC32()
                // The header is written last, once the payload checksum is known.
                output.seek(HEADER_BYTES)
                // A strip holds at most 32 rows and about 1 MiB of bytes: width 8192 gives 1048576
                // / 65536 = 16 rows.
                val stripRows = stripRows(source.width, source.height)
                val strip = ShortArray(source.width * stripRows * 4)
                val bytes = ByteArray(strip.size * 2)
                var y = 0
                while (y < source.height) {
                    checkCancelled()
                    val rows = min(stripRows, source.height - y)
                    source.readRows(y, rows, strip)
                    val count = source.width * rows * 4
                    for (index in 0 until count) {
                        val value = strip[index]
                        val offset = index * 2
                        // Samples are stored little-endian.
                        bytes[offset] = value.toByte()
                        // The Int is sign-extended, but toByte keeps only the low 8 bits, so
                        // negative samples store their high byte correctly.
                        bytes[offset + 1] = (value.toInt() ushr 8).toByte()
                    }
                    val byteCount = count * 2
                    output.write(bytes, 0, byteCount)
                    // The checksum covers only payload bytes, which is what acquire recomputes
                    // after reading the header.
                    crc.update(bytes, 0, byteCount)
                    y += rows
                }
                checkCancelled()
                // Header fields are written big-endian by RandomAccessFile, unlike the payload,
                // and in the exact order acquire reads them.
                output.seek(0)
                output.writeLong(MAGIC)
                output.writeInt(VERSION)
                output.writeInt(source.width)
                output.writeInt(source.height)
                output.writeLong(payload)
                output.writeLong(crc.value)
                // The 64 hex digits become the 32 key bytes that fill the last header field.
                output.write(key.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                // Contents are forced to disk before the file becomes visible under its entry
                // name.
                output.fd.sync()
            }
            synchronized(this) {
                // Last cancellation point; once the lock is held, the entry is published.
                checkCancelled()
                // An entry that is currently leased must not be replaced.
                if (leases.getOrDefault(key, 0) > 0) return false
                val destination = entry(key)
                // Only growth over an existing entry of the same key counts: replacing a
                // 40068-byte file with another of that size needs 0 extra bytes. The temporary
                // file is not counted, since its name fails the entry pattern.
                val additionalBytes = maxOf(temporary.length() - destination.length(), 0L)
                // The destination is excluded so an entry is not evicted just before being
                // replaced.
                if (!trim(additionalBytes, except = destination)) return false
                if (!temporary.renameTo(destination)) error("Cannot publish render cache")
                destination.setLastModified(System.currentTimeMillis())
                published = true
            }
        } finally {
            // After a successful rename this path no longer exists; on any early return or
            // exception it removes the unpublished data.
            temporary.delete()
        }
        return published
    }

    @Synchronized
    fun acquire(key: String, checkCancelled: () -> Unit = {}): Lease? {
        validateKey(key)
        checkCancelled()
        val file = entry(key)
        if (!file.isFile) return null
        val input = runCatching { RandomAccessFile(file, "r") }.getOrNull() ?: return null
        return try {
            check(input.readLong() == MAGIC && input.readInt() == VERSION)
            val width = input.readInt()
            val height = input.readInt()
            val payload = input.readLong()
            val expectedCrc = input.readLong()
            val storedKey = ByteArray(32).also(input::readFully)
            val keyBytes = key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            check(storedKey.contentEquals(keyBytes))
            check(payload == payloadBytes(width, height))
            check(payload <= maxBytes - HEADER_BYTES)
            // A truncated or padded file fails here, before any checksumming.
            check(file.length() == HEADER_BYTES + payload)
            val crc = CRC32()
            val buffer = ByteArray(64 * 1024)
            // Reading continues straight after the 68 header bytes, so only payload is
            // checksummed.
            while (true) {
                try {
                    checkCancelled()
                } catch (cause: Throwable) {
                    input.close()
                    // Wrapped so that cancellation is not treated as a corrupt entry.
                    throw CacheReadCancelled(cause)
                }
                val read = input.read(buffer)
                if (read < 0) break
                crc.update(buffer, 0, read)
            }
            check(crc.value == expectedCrc)
            // The lease is counted only after every check has passed.
            leases[key] = leases.getOrDefault(key, 0) + 1
            // Refreshing the time makes recently read entries the last to be evicted.
            file.setLastModified(System.currentTimeMillis())
            Lease(key, width, height, input)
        } catch (cancelled: CacheReadCancelled) {
            input.close()
            // Rethrows the original cancellation exception instead of treating the entry as
            // corrupt.
            throw cancelled.cause!!
        } catch (e: Exception) {
            input.close()
            // A failed entry is deleted only when no other lease holds it.
            if (leases.getOrDefault(key, 0) == 0) file.delete()
            null
        }
    }

    @Synchronized
    fun clear() = entries().filter { leases.getOrDefault(it.nameWithoutExtension, 0) == 0 }.forEach(File::delete)

    @Synchronized
    fun trimToBudget() {
        trim()
    }

    private fun entry(key: String) = File(directory, "$key.rgba16")

    private fun entries() = directory.listFiles()
        ?.filter { it.isFile && it.name.matches(Regex("[0-9a-f]{64}\\.rgba16")) }
        .orEmpty()

    // Evicts expired entries and, oldest first, whatever exceeds the budget; leased entries and `except` are kept.
    private fun trim(additionalBytes: Long = 0L, except: File? = null): Boolean {
        val files = entries()
        var total = files.sumOf(File::length)
        val current = now()
        // Oldest modification time first. An entry whose time is in the future never counts as
        // expired. With maxBytes 1000, additionalBytes 300 and total 900, files go until total is
        // at most 700.
        files.sortedBy(File::lastModified).forEach { file ->
            if (file == except || leases.getOrDefault(file.nameWithoutExtension, 0) > 0) return@forEach
            val expired = current >= file.lastModified() &&
                current - file.lastModified() > maxAgeMillis
            if (expired || total > maxBytes - additionalBytes) {
                val length = file.length()
                // A failed delete leaves total unchanged, so eviction moves on to the next file.
                if (file.delete()) {
                    total -= length
                }
            }
        }
        // False when leased or excluded files alone keep the cache over budget.
        return total <= maxBytes - additionalBytes
    }

    private fun validateKey(key: String) = require(key.matches(Regex("[0-9a-f]{64}")))

    private fun payloadBytes(width: Int, height: Int): Long {
        // With width at most 131072, one row takes at most 1048576 bytes, so stripRows always
        // yields at least one row.
        require(width > 0 && height > 0 && width <= 131072)
        val pixels = width.toLong() * height
        // Keeps pixels * 8 below Long.MAX_VALUE.
        require(pixels <= 1152921504606846967L)
        return pixels * 8
    }

    /**
     * Reads share one file pointer, so readRows and close synchronize on the lease. The entry
     * stays protected until close.
     */
    inner class Lease internal constructor(
        private val key: String,
        override val width: Int,
        override val height: Int,
        private val input: RandomAccessFile,
    ) : Rgba16Source, Closeable {
        private var closed = false
        private val maxRows = stripRows(width, height)
        private val buffer = ByteArray(width * maxRows * 8)

        @Synchronized
        override fun readRows(y: Int, rows: Int, destination: ShortArray) {
            check(!closed) { "Render cache lease is closed" }
            require(y >= 0 && rows > 0 && y + rows.toLong() <= height)
            require(destination.size >= width * rows.toLong() * 4)
            // Row y starts at 68 + y * width * 8 bytes: width 100, y 10 gives 8068.
            input.seek(HEADER_BYTES + y.toLong() * width * 8)
            var output = 0
            var remaining = rows
            while (remaining > 0) {
                val count = min(maxRows, remaining)
                val channels = width * count * 4
                input.readFully(buffer, 0, channels * 2)
                repeat(channels) { channel ->
                    val source = channel * 2
                    // Rebuilds each sample from its low and high bytes, masking both to avoid sign
                    // extension.
                    destination[output++] = ((buffer[source].toInt() and 0xff) or
                        ((buffer[source + 1].toInt() and 0xff) shl 8)).toShort()
                }
                remaining -= count
            }
        }

        @Synchronized
        override fun close() {
            if (closed) return
            closed = true
            try {
                input.close()
            } finally {
                // The released entry may have been kept over budget while leased, so trimming runs
                // again.
                synchronized(this@RenderDiskCache) {
                    val count = leases.getValue(key) - 1
                    if (count == 0) leases.remove(key) else leases[key] = count
                    trim()
                }
            }
        }
    }

    private class CacheReadCancelled(cause: Throwable) : RuntimeException(cause)

    private companion object {
        const val MAGIC = 6073184642411217457L
        const val VERSION = 1
        // magic, version, width, height, payload size, CRC32, 32-byte key
        const val HEADER_BYTES = 8L + 4 + 4 + 4 + 8 + 8 + 32
        const val MAX_STRIP_BYTES = 1_048_576

        /**
         * At most 32 rows, never more than the image height, and at most MAX_STRIP_BYTES per
         * strip.
         */
        fun stripRows(width: Int, height: Int): Int =
            minOf(32, height, MAX_STRIP_BYTES / (width * 8))
    }
}
