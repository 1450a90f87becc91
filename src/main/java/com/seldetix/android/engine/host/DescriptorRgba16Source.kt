/*
 * Exposes a file descriptor holding width × height pixels of four little-endian 16-bit channels as
 * an Rgba16Source, reading rows by absolute offset through the stream's channel into one reused
 * buffer. The constructor checks the file size against the dimensions and closes the stream if any
 * check fails, and close releases the descriptor.
 */
package com.seldetix.android.engine.host

import android.os.ParcelFileDescriptor
import com.seldetix.android.engine.Rgba16Source
import java.io.Closeable
import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DescriptorRgba16Source(
    descriptor: ParcelFileDescriptor,
    override val width: Int,
    override val height: Int,
) : Rgba16Source, Closeable {
    private val stream = ParcelFileDescriptor.AutoCloseInputStream(descriptor)
    private val channel = stream.channel
    private val buffer: ByteBuffer
    init {
        try {
            require(width in 1..131_072)
            require(height in 1..131_072)
            // Each pixel takes 8 bytes, so a 100×50 image must be exactly 40,000 bytes.
            require(channel.size() == width.toLong() * height * 8) { "Incomplete host pixels" }
            // Holds up to 32 rows of 16-bit RGBA pixels.
            buffer = ByteBuffer.allocate(minOf(height, 32) * width * 8).order(ByteOrder.LITTLE_ENDIAN)
        } catch (cause: Throwable) {
            stream.close()
            throw cause
        }
    }
    /**
     * Locked because every call shares the one buffer. Reading 70 rows copies blocks of 32, 32 and
     * 6 rows, each read from offset row × width × 8 without moving the channel position.
     */
    override fun readRows(y: Int, rows: Int, destination: ShortArray) = synchronized(this) {
        require(y >= 0 && rows > 0 && y + rows.toLong() <= height && destination.size >= width * rows.toLong() * 4)
        var rowOffset = 0
        while (rowOffset < rows) {
            val block = minOf(32, rows - rowOffset)
            buffer.clear()
            buffer.limit(width * block * 8)
            var position = (y + rowOffset).toLong() * width * 8
            while (buffer.hasRemaining()) {
                val count = channel.read(buffer, position)
                if (count <= 0) throw EOFException("Incomplete host pixel rows")
                position += count
            }
            buffer.flip()
            buffer.asShortBuffer().get(destination, rowOffset * width * 4, block * width * 4)
            rowOffset += block
        }
    }
    override fun close() = stream.close()
}
