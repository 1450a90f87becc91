/*
 * Gathers evidence about a photo source behind a content or file Uri: resolver metadata, a SHA-256
 * over every byte, an availability verdict, and image bounds plus EXIF orientation. inspect
 * queries the resolver first and then reads the stream fully. Only when that read succeeds does it
 * reopen the stream twice, once for BitmapFactory bounds and once for EXIF. Everything is packed
 * into a SourceEvidence with a key built from authority plus document id, or from the whole Uri
 * text when no document id exists.
 */
package com.seldetix.android.data.library

import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import com.seldetix.android.core.model.CanonicalJson
import com.seldetix.android.core.model.SourceAvailability
import com.seldetix.android.core.model.SourceEvidence
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONObject

object SourceProbe {
    fun inspect(
        context: Context,
        uri: Uri,
        checkpoint: () -> Unit = {},
    ): SourceEvidence {
        // Any other scheme, null included, fails with IllegalArgumentException before any resolver
        // call.
        require(uri.scheme in setOf("content", "file"))
        val authorityValue = uri.authority.orEmpty()
        val uriText = uri.toString()
        // A non-document Uri, or a failure while checking, leaves document null, which makes
        // stableKey key on the full Uri text.
        val document = runCatching {
            if (DocumentsContract.isDocumentUri(context, uri))
                DocumentsContract.getDocumentId(uri)
            else null
        }.getOrNull()
        // These starting values survive whenever the query fails, returns no row, or holds null
        // columns.
        var displayName = uri.lastPathSegment.orEmpty()
        var size: Long? = null
        var mediaStoreId: Long? = null
        // The first guess comes from the resolver, then from the last path segment, and finally
        // falls back to application/octet-stream.
        var mime = context.safeMime(uri) ?: guessMime(displayName)
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_id"),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    c.columnIndexOrNull(OpenableColumns.DISPLAY_NAME)
                        ?.let { displayName = c.getString(it) }
                    // Negative sizes are dropped, while zero and positive sizes are kept for the
                    // length check after reading.
                    c.columnIndexOrNull(OpenableColumns.SIZE)
                        ?.let { c.getLong(it).takeIf { n -> n >= 0 }?.also { n -> size = n } }
                    // Only positive row ids are kept as mediaStoreId.
                    c.columnIndexOrNull("_id")
                        ?.let { c.getLong(it).takeIf { n -> n > 0 }?.also { n -> mediaStoreId = n } }
                }
            }
        } catch (_: Exception) {}
        // Keep the earlier guess when neither the resolver nor the display name yields a type
        mime = context.safeMime(uri) ?: URLConnection.guessContentTypeFromName(displayName) ?: mime
        val digest = MessageDigest.getInstance("SHA-256")
        var observed = 0L
        // Availability comes from actually reading the stream, not from the queried metadata.
        val availability = try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw FileNotFoundException()
            input.use {
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // checkpoint runs before each 64 KiB read, so a caller can abort a long hash
                    // by throwing.
                    checkpoint()
                    val read = it.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    digest.update(buffer, 0, read)
                    observed += read
                }
            }
            // An empty stream, or one whose length differs from the reported SIZE, counts as
            // UNAVAILABLE. For example, SIZE 5000 with 4096 bytes read gives UNAVAILABLE, while an
            // unknown size accepts any nonzero length.
            if (observed == 0L || size?.let { it != observed } == true)
                SourceAvailability.UNAVAILABLE
            else SourceAvailability.AVAILABLE
        } catch (_: SecurityException) {
            SourceAvailability.PERMISSION_DENIED
        } catch (_: FileNotFoundException) {
            SourceAvailability.MISSING
        } catch (e: CancellationException) {
            // Rethrown so that a cancellation raised through checkpoint reaches the caller instead
            // of becoming a state.
            throw e
        } catch (_: IOException) {
            SourceAvailability.UNAVAILABLE
        }

        var width = 0
        var height = 0
        var orientation = 1
        // Dimensions and orientation are probed only for sources that hashed fully; all others
        // keep 0, 0 and 1. Each probe opens a fresh stream and swallows its own failure.
        if (availability == SourceAvailability.AVAILABLE) {
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels;
                    // they stay -1 on failure, which coerceAtLeast turns into 0.
                    BitmapFactory.decodeStream(input, null, options)
                    width = options.outWidth.coerceAtLeast(0)
                    height = options.outHeight.coerceAtLeast(0)
                }
            }
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val exif = ExifInterface(input)
                    // The EXIF size tags only fill dimensions that BitmapFactory left at zero.
                    if (width == 0) {
                        width = exif.getAttributeInt(
                            ExifInterface.TAG_IMAGE_WIDTH,
                            0,
                        ).coerceAtLeast(0)
                    }
                    if (height == 0) {
                        height = exif.getAttributeInt(
                            ExifInterface.TAG_IMAGE_LENGTH,
                            0,
                        ).coerceAtLeast(0)
                    }
                    // Values outside the eight defined EXIF orientations fall back to
                    // ORIENTATION_NORMAL, which is 1.
                    orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL,
                    ).takeIf { it in 1..8 } ?: ExifInterface.ORIENTATION_NORMAL
                }
            }
        }

        // size is the observed byte count, so it can differ from the resolver's SIZE and is 0 when
        // the stream could not be opened.
        return SourceEvidence(
            uri = uriText,
            sourceKey = stableKey(authorityValue, document, uriText),
            authority = authorityValue,
            documentId = document,
            mediaId = mediaStoreId,
            displayName = displayName,
            mime = mime,
            size = observed,
            width = width,
            height = height,
            orientation = orientation,
            sha256 = digest.digest().joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }.takeIf { availability == SourceAvailability.AVAILABLE },
            availability = availability,
        )
    }

    /**
     * A missing column and a null value are both treated as absent, so getString and getLong never
     * read a null cell.
     */
    private fun Cursor.columnIndexOrNull(name: String): Int? =
        getColumnIndex(name).takeIf { it >= 0 && !isNull(it) }

    /**
     * Both identifiers carry version 1 and the authority. A document id is used when present;
     * otherwise the whole Uri string is used. Both are canonically encoded before fingerprinting.
     */
    private fun stableKey(authority: String, document: String?, uri: String): String {
        val identifier = if (document != null)
            CanonicalJson.encode(
                JSONObject()
                    .put("version", 1)
                    .put("authority", authority)
                    .put("document", document)
            )
        else
            CanonicalJson.encode(
                JSONObject()
                    .put("version", 1)
                    .put("authority", authority)
                    .put("uri", uri)
            )
        return CanonicalJson.fingerprint(identifier)
    }

    /**
     * Any exception from getType becomes null, so the caller falls back to a name-based guess.
     */
    private fun Context.safeMime(uri: Uri): String? =
        runCatching { contentResolver.getType(uri) }.getOrNull()

    private fun guessMime(name: String): String =
        URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
}
