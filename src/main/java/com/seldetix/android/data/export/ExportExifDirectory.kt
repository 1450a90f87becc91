/*
 * Builds a little-endian TIFF block: an 8-byte header, a root directory with the fixed width,
 * height and orientation tags, optional Exif and GPS sub-directories, and a data area for larger
 * values. The header and root directory come first, and every stored value or sub-directory is
 * appended after them at an absolute offset.
 */
package com.seldetix.android.data.export

import com.seldetix.android.data.export.ExportMetadata.Field
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun ExportMetadata.tiffDirectory(width: Int, height: Int): ByteArray {
  var root = rootFields()
  val exif = exifFields() + Field(0xA002, 4, 1, width.bytes()) + Field(0xA003, 4, 1, height.bytes())
  val gps = gpsFields()
  // The 3 covers the fixed width, height and orientation tags, and each non-empty sub-directory
  // adds one pointer tag.
  val rootCount = root.size + 3 + (if (exif.isNotEmpty()) 1 else 0) + (if (gps.isNotEmpty()) 1 else 0)
  // The data area starts right after the root directory; for example, 6 root entries give 8 + 2 +
  // 72 + 4 = 86.
  val entriesOffset = 8; val entrySize = 12; var dataOffset = entriesOffset + 2 + rootCount * entrySize + 4; val data = ByteArrayOutputStream()
  // Pads to an even offset before appending, and returns the absolute offset where the bytes
  // begin.
  fun store(bytes: ByteArray): Int { if ((dataOffset + data.size()) % 2 != 0) data.write(0); return (dataOffset + data.size()).also { data.write(bytes) } }
  // Values of up to 4 bytes are zero-padded to 4 bytes and stored inline as a little-endian int;
  // longer values are stored in the data area and replaced by their offset.
  fun valueOf(field: Field) = if (field.bytes.size <= 4) field.bytes.copyOf(4).let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int } else store(field.bytes)
  fun directory(fields: List<Field>): Int {
    val ifd = ByteBuffer.allocate(2 + fields.size * entrySize + 4).order(ByteOrder.LITTLE_ENDIAN); ifd.putShort(fields.size.toShort())
    // Any large values are stored while the entries are filled, so a sub-directory lands after its
    // own data.
    fields.sortedBy { it.id }.forEach { ifd.putShort(it.id.toShort()); ifd.putShort(it.type.toShort()); ifd.putInt(it.count); ifd.putInt(valueOf(it)) }
    ifd.putInt(0); return store(ifd.array())
  }
  // Root values are stored first, so their data precedes any sub-directory in the data area.
  val entries = root.map { intArrayOf(it.id, it.type, it.count, valueOf(it)) }.toMutableList()
  entries += intArrayOf(0x0100, 4, 1, width); entries += intArrayOf(0x0101, 4, 1, height); entries += intArrayOf(0x0112, 3, 1, 1)
  if (exif.isNotEmpty()) entries += intArrayOf(0x8769, 4, 1, directory(exif))
  if (gps.isNotEmpty()) entries += intArrayOf(0x8825, 4, 1, directory(gps))
  // The buffer holds exactly the header and root directory, and the data area is appended after
  // it.
  val output = ByteBuffer.allocate(dataOffset).order(ByteOrder.LITTLE_ENDIAN)
  output.put('I'.code.toByte()).put('I'.code.toByte()).putShort(42).putInt(entriesOffset).putShort(rootCount.toShort())
  entries.sortedBy { it[0] }.forEach { entry -> output.putShort(entry[0].toShort()).putShort(entry[1].toShort()).putInt(entry[2]).putInt(entry[3]) }
  output.putInt(0)
  return output.array() + data.toByteArray()
}
private fun Int.bytes() = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this).array()
