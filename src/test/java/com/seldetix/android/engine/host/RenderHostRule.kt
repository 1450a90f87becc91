package com.seldetix.android.engine.host

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.data.cache.ExportRenderCache
import com.seldetix.android.data.export.ExportCoordinator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import libcore.io.ForwardingOs
import libcore.io.Libcore
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock

/**
 * Does the system's part for the render host, which Robolectric leaves out: starts and binds the
 * real RenderHostService for the app's bindService calls, carries messages as a process boundary
 * would (each side gets its own descriptor, so either side may close its copy), and reports the
 * memory figures RenderAdmission reads and the disk figures StatFs reads. Robolectric's libcore
 * also cannot dup a descriptor, which ExifInterface does with the export source's; a reopen
 * through /proc stands in for it. Each test is a fresh process, so the export singletons made for
 * an earlier test's application are dropped.
 */
class RenderHostRule : ExternalResource() {
    private lateinit var service: ServiceController<RenderHostService>
    private val os = Libcore.os

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A device's zygote has the graphics runtime set up before the app runs. Robolectric sets
        // it up on first use, which aborts the process when that first use comes from several of
        // the app's threads at once, so the main thread uses it first.
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
            compress(Bitmap.CompressFormat.PNG, 100, png)
            copyPixelsToBuffer(ByteBuffer.allocate(4))
        }
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        for (type in listOf(ExportCoordinator::class.java, ExportRenderCache::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                totalMem = 8L shl 30
                availMem = 4L shl 30
                threshold = 512L shl 20
                lowMemory = false
            },
        )
        // The free space that the machine's volume really has for the app's cache.
        app.cacheDir.let { dir ->
            val blocks = listOf(dir.totalSpace, dir.freeSpace, dir.usableSpace).map { (it / ShadowStatFs.BLOCK_SIZE).toInt() }
            ShadowStatFs.registerStats(dir, blocks[0], blocks[1], blocks[2])
        }
        Libcore.os = object : ForwardingOs(os) {
            override fun dup(fd: FileDescriptor): FileDescriptor {
                val number = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }.getInt(fd)
                return RandomAccessFile("/proc/self/fd/$number", "r").fd
            }
        }
        val intent = Intent(app, RenderHostService::class.java)
        service = Robolectric.buildService(RenderHostService::class.java, intent).create().startCommand(0, 1)
        val host = Messenger(service.get().onBind(intent))
        val proxy = Messenger(Carrier { message -> host.send(carry(message)) })
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RenderHostService::class.java), proxy.binder)
    }

    override fun after() {
        service.destroy()
        Libcore.os = os
    }

    /** Receives on the sender's thread, so a descriptor is copied before the sender closes its own. */
    private class Carrier(private val deliver: (Message) -> Unit) : Handler(Looper.getMainLooper()) {
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            deliver(msg)
            return true
        }
    }

    private fun carry(message: Message): Message = Message.obtain(null, message.what).also { copy ->
        copy.data = Bundle(message.data).apply {
            classLoader = ParcelFileDescriptor::class.java.classLoader
            getParcelable<ParcelFileDescriptor>("descriptor")?.let { descriptor ->
                // Reopening through /proc gives the receiver its own descriptor for the same file.
                putParcelable("descriptor", ParcelFileDescriptor.open(File("/proc/self/fd/${descriptor.fd}"), ParcelFileDescriptor.MODE_READ_ONLY))
            }
        }
        copy.replyTo = message.replyTo?.let { target -> Messenger(Carrier { reply -> target.send(carry(reply)) }) }
    }
}

/**
 * Runs the main looper, on which the app's coroutines and the host's messages are delivered, until
 * [done]; the looper's clock follows the real one.
 */
fun pumpMainUntil(timeoutMs: Long = 120_000, done: () -> Boolean) = runMainUntil(timeoutMs, false, done)

/**
 * Like [pumpMainUntil], but runs the main looper one task at a time and checks [done] after each,
 * so a value that one task sets and a later one replaces is seen however fast the machine is.
 */
fun stepMainUntil(timeoutMs: Long = 120_000, done: () -> Boolean) = runMainUntil(timeoutMs, true, done)

private fun runMainUntil(timeoutMs: Long, oneTaskAtATime: Boolean, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val start = System.currentTimeMillis()
    var last = start
    while (!done()) {
        check(System.currentTimeMillis() - start < timeoutMs) { "timed out" }
        if (oneTaskAtATime && !looper.isIdle) {
            looper.runOneTask()
            continue
        }
        Thread.sleep(5)
        val now = System.currentTimeMillis()
        val elapsed = java.time.Duration.ofMillis(now - last)
        // Stepping only moves the clock; the loop above runs what falls due, one task at a time.
        if (oneTaskAtATime) ShadowSystemClock.advanceBy(elapsed) else looper.idleFor(elapsed)
        last = now
    }
}

/**
 * A small gradient JPEG with capture data and a location, put in the media store the way a camera
 * app leaves it; the picker hands the app such a content uri.
 */
fun writeTestJpeg(context: android.content.Context, name: String, width: Int, height: Int): android.net.Uri {
    val pixels = IntArray(width * height) { i ->
        val x = i % width
        val y = i / width
        (0xFF shl 24) or ((x * 255 / (width - 1)) shl 16) or ((y * 255 / (height - 1)) shl 8) or 0x60
    }
    val file = File(context.cacheDir, name)
    file.outputStream().use {
        android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it)
    }
    androidx.exifinterface.media.ExifInterface(file).apply {
        setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MAKE, "TestMake")
        setAttribute(androidx.exifinterface.media.ExifInterface.TAG_MODEL, "TestModel")
        setAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:06 07:08:09")
        setLatLong(48.8584, 2.2945)
        saveAttributes()
    }
    val values = android.content.ContentValues().apply {
        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, name)
        put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), values)!!
    resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
    file.delete()
    return uri
}
