/*
 * put shrinks a bitmap to at most 640 pixels on its longer edge, encodes it, names the file by hex
 * digest, and evicts the oldest previews until the new bytes fit in 128 MiB. read refreshes the
 * timestamp that orders eviction and decodes at a power-of-two sample size. Keys must match 64
 * lowercase hex characters before any path is built.
 */
package com.seldetix.android.data.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.roundToInt

/** Stores display-only PNG previews, keyed by the SHA-256 of their bytes, within a byte budget. */
internal class LightTablePreviews(private val directory: File) {
    fun put(bitmap: Bitmap): String {
        check(!bitmap.isRecycled)
        val longest = max(bitmap.width, bitmap.height)
        // A 1280x960 image becomes 640x480; for 4000x2 the height rounds to 0, and coerceAtLeast
        // keeps it at 1.
        val scaled = if (longest > 640) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 640f / longest).roundToInt().coerceAtLeast(1),
                (bitmap.height * 640f / longest).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        val bytes = try {
            ByteArrayOutputStream().use { output ->
                check(scaled.compress(Bitmap.CompressFormat.PNG, 100, output))
                output.toByteArray()
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap is left intact.
            if (scaled !== bitmap) scaled.recycle()
        }
        require(bytes.size <= 2_097_152) { "TABLE_CAPACITY" }
        val key = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        check(directory.isDirectory || directory.mkdirs())
        val destination = file(key)
        // Identical bytes give the same key, so an existing file is reused without eviction or
        // rewrite.
        if (destination.isFile) return key

        // Time is only LRU priority; the byte budget is the correctness bound.
        val previews = directory.listFiles().orEmpty()
            .filter { it.name.matches(Regex("[a-f0-9]{64}\\.png")) }
            .sortedBy { it.lastModified() }
        var retained = previews.sumOf { it.length() }
        for (preview in previews) {
            // Previews are removed oldest first until the new file fits; a preview that fails to
            // delete still counts as retained.
            if (retained + bytes.size <= 128L * 1024 * 1024) break
            val size = preview.length()
            if (preview.delete()) retained -= size
        }
        check(retained + bytes.size <= 128L * 1024 * 1024) { "TABLE_PREVIEW_CAPACITY" }
        val atomic = AtomicFile(destination)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
        return key
    }

    fun read(key: String, maxEdge: Int = 192): Bitmap? {
        require(maxEdge in 1..640)
        val source = file(key)
        if (!source.isFile || source.length() > 2_097_152) return null
        source.setLastModified(System.currentTimeMillis())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        // Images that don't decode, or have edges outside what put writes, are rejected.
        if (bounds.outWidth !in 1..640 || bounds.outHeight !in 1..640) return null
        var sample = 1
        // For a 640-pixel edge and maxEdge 192: 640, then 320, then 160, so sample becomes 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
        return BitmapFactory.decodeFile(
            source.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    private fun file(key: String): File {
        require(key.matches(Regex("[a-f0-9]{64}")))
        return File(directory, "$key.png")
    }
}
