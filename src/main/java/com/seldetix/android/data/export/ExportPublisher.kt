/*
 * Writes an encoded image and makes it visible only after encoding succeeds and no cancellation
 * has been signalled. On API 29 and later it stages a pending MediaStore item; on older devices,
 * or if the insert fails, it uses a ".pending" file in an app directory. Both paths call the hooks
 * in the same order: prepared with the location, encode, cancellation check, ready-to-commit,
 * commit, then `onCommitted`. Any throwable removes the staged output and is rethrown.
 */
package com.seldetix.android.data.export

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.OutputStream

/** Publishes only a fully encoded image file, abandoning private staging on cancel. */
class ExportPublisher(
    private val context: Context,
    private val checkCancelled: () -> Unit,
    private val onCommitted: () -> Unit,
) {
    internal var onPrepared: (String) -> Unit = {}
    internal var onReadyToCommit: () -> Unit = {}

    fun write(name: String, mime: String, encode: (OutputStream) -> Unit): String {
        checkCancelled()
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return writeLegacy(name, encode)
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${android.os.Environment.DIRECTORY_PICTURES}/Theia",
            )
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null insert result falls back to the file-based path rather than failing.
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: return writeLegacy(name, encode)
        try {
            onPrepared(uri.toString())
            resolver.openOutputStream(uri)?.use(encode) ?: error("无法写入相册文件")
            checkCancelled()
            onReadyToCommit()
            // Clearing the values makes the update change only `IS_PENDING`.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            check(resolver.update(uri, values, null, null) > 0) { "无法完成相册文件" }
            onCommitted()
            return uri.toString()
        } catch (error: Throwable) {
            // This also runs if `onCommitted` throws, so an item that was already committed is
            // deleted too.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun writeLegacy(name: String, encode: (OutputStream) -> Unit): String {
        // Uses internal storage when the external app directory is unavailable.
        val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)
            ?: context.filesDir
        val file = java.io.File(dir, name)
        val pending = java.io.File(dir, "$name.pending")
        try {
            onPrepared(pending.absolutePath)
            pending.outputStream().use(encode)
            checkCancelled()
            onReadyToCommit()
            // Renaming the staged file is the commit step. It fails with an exception if the
            // target cannot be replaced.
            check(pending.renameTo(file)) { "无法完成相册文件" }
            onCommitted()
        } catch (error: Throwable) {
            pending.delete()
            throw error
        }
        return file.also { pending.delete() }.absolutePath
    }
}
