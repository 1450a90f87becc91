/*
 * Creates a private temporary file in the app cache, opens one read and one write descriptor on
 * it, then deletes its directory entry so the data stays reachable only through those descriptors.
 * If any step fails, whatever was opened is closed and the file is deleted before the error is
 * rethrown.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import java.io.Closeable
import java.io.File

/** Temporary storage that is unlinked right away and stays reachable only through its read and write descriptors. */
internal class EphemeralExportFile private constructor(
  val reader: ParcelFileDescriptor,
  val writer: ParcelFileDescriptor,
) : Closeable {
  /**
   * The finally block closes the writer even when closing the reader throws.
   */
  override fun close() = try { reader.close() } finally { writer.close() }

  companion object {
    fun create(context: Context): EphemeralExportFile {
      var reader: ParcelFileDescriptor? = null
      var writer: ParcelFileDescriptor? = null
      val file = File.createTempFile("export-fd-", ".tmp", context.cacheDir)
      try {
        // The permission bits are narrowed before any descriptor is opened.
        Os.chmod(file.path, 0x180); reader = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        writer = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY)
        // A failed unlink throws IllegalStateException, which the catch below turns into closing
        // both descriptors and rethrowing.
        check(file.delete()) { "Cannot unlink temporary export storage" }
        return EphemeralExportFile(reader, writer)
      } catch (error: Throwable) { reader?.close(); writer?.close(); file.delete(); throw error }
    }
  }
}
