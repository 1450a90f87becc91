/*
 * Copies an export source photo into ephemeral staging storage while computing its SHA-256, and
 * exposes the copy through a read descriptor. Later, verifyOriginal re-reads the live source and
 * fails if its hash no longer matches. The expected order is create, then read descriptor, then
 * verifyOriginal, then close. Both paths read through the same open helper, so they see the same
 * bytes when location data is kept. Both poll check for every 128 KiB chunk.
 */
package com.seldetix.android.data.export

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.seldetix.android.data.local.EditStore
import java.io.Closeable
import java.io.InputStream
import java.security.MessageDigest

class ExportSourceSnapshot private constructor(
    private val storage: EphemeralExportFile,
    val sha256: String,
) : Closeable {
    /**
     * Every access returns the staging file's reader.
     */
    val descriptor: ParcelFileDescriptor
        get() = storage.reader

    override fun close() = storage.close()

    fun verifyOriginal(
        context: Context,
        reference: Uri,
        keepLocation: Boolean,
        check: () -> Unit,
    ) {
        val source = EditStore.editSourceUri(context, reference)
        // Only file and MediaStore sources are verified; any other scheme returns without
        // comparing hashes.
        if (source.scheme != "file" && source.authority != MediaStore.AUTHORITY) return
        val digest = MessageDigest.getInstance("SHA-256")
        open(context, source, keepLocation).use { stream ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                check()
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Qualified because the check parameter shadows kotlin.check. On a mismatch it throws
        // IllegalStateException with the given message.
        kotlin.check(digest.digest().hex() == sha256) {
            "源照片在导出期间被更改，请重新打开后导出"
        }
    }

    companion object {
        /**
         * Cap of 1 GiB on the copied bytes.
         */
        private const val MaxSnapshotBytes = 1073741824L
        /**
         * Free space that must remain in the cache volume beyond the current chunk.
         */
        private const val MinVolumeFreeSpace = 67108864L

        fun create(
            context: Context,
            reference: Uri,
            keepLocation: Boolean,
            check: () -> Unit,
        ): ExportSourceSnapshot {
            // Created before the try block so that every failure path below can close it.
            val staging = EphemeralExportFile.create(context)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                val source = EditStore.editSourceUri(context, reference)
                open(context, source, keepLocation).use { input ->
                    ParcelFileDescriptor.AutoCloseOutputStream(staging.writer).use { output ->
                        val buffer = ByteArray(128 * 1024)
                        var copied = 0L
                        while (true) {
                            check()
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The copy fails once the total passes the cap, or when usable cache
                            // space is at or below this chunk plus the 64 MiB reserve.
                            if (copied > MaxSnapshotBytes ||
                                context.cacheDir.usableSpace <= (read.toLong() + MinVolumeFreeSpace)
                            ) {
                                error("Insufficient export staging space")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        // Flushes the copied bytes to storage before the reader is used.
                        output.fd.sync()
                    }
                }
                check()
                // A source that yields zero bytes is rejected.
                if (staging.reader.statSize <= 0) error("Empty export source")
                return ExportSourceSnapshot(staging, digest.digest().hex())
            } catch (failure: Throwable) {
                // Any failure, including one thrown by check, closes the staging file before
                // rethrowing.
                staging.close()
                throw failure
            }
        }

        private fun open(
            context: Context,
            source: Uri,
            keepLocation: Boolean,
        ): InputStream = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                keepLocation &&
                source.authority == MediaStore.AUTHORITY &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The original is requested, location data included, only on Q or later for
                // MediaStore URIs with permission granted. A throw or a null result falls back to
                // the plain stream.
                runCatching {
                    context.contentResolver.openInputStream(MediaStore.setRequireOriginal(source))
                }.getOrNull()
            } else {
                null
            }
            ) ?: context.contentResolver.openInputStream(source)
            ?: throw IllegalArgumentException("Cannot read export source")

        /**
         * Each byte is masked to 0..255 and written as two lowercase hex digits.
         */
        private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }
}
