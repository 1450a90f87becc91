/*
 * Keeps decoded resource bitmaps in one shared LRU cache: cached peeks without suspending, and
 * load decodes and stores the bitmap on a miss.
 */
package com.seldetix.android.feature.library

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object StockArtworkImages {
  private val decodeMutex = Mutex()
  /** Caps decoded bitmaps at 6 MiB, counting 4 bytes per pixel. */
  private val cache: LruCache<Int, ImageBitmap> = object : LruCache<Int, ImageBitmap>(6 * 1024 * 1024) {
    // A 1000 by 500 bitmap counts as 2,000,000, so three such bitmaps fit under the 6,291,456 cap.
    override fun sizeOf(key: Int, value: ImageBitmap): Int = value.width * value.height * 4
  }

  fun cached(resource: Int): ImageBitmap? = cache.get(resource)

  /** Decodes one bitmap at a time on the IO dispatcher, reusing cached results. */
  suspend fun load(resources: Resources, resource: Int): ImageBitmap? =
    withContext(Dispatchers.IO) {
      decodeMutex.withLock {
        // Checking again under the lock lets a caller that waited reuse the bitmap another caller
        // just decoded.
        cache.get(resource)?.let { return@withLock it }
        // A failed decode returns null and is not cached.
        BitmapFactory.decodeResource(resources, resource)
          ?.asImageBitmap()
          ?.also { cache.put(resource, it) }
      }
    }
}
