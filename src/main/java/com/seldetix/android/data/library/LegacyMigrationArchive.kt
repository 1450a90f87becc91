/*
 * Copies legacy per-key JSON sidecar files into a new snapshot directory, together with a manifest
 * that records each copy's SHA-256 and size, the session key order, the current position and the
 * source bindings. It also reopens such a snapshot for reading. capture writes the copies and the
 * manifest, then returns through open, which parses the manifest and runs verify, so every
 * instance handed out by the companion has already been checked against disk. payload re-hashes
 * its sidecar on every read, so a snapshot file edited after opening fails with
 * ARCHIVE_PAYLOAD_CHANGED instead of returning altered content. Failed checks throw
 * IllegalArgumentException from require.
 */
package com.seldetix.android.data.library

import com.seldetix.android.core.model.LegacySourceBinding
import com.seldetix.android.core.model.SourceAvailability
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.local.writeAtomicJson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from open, either directly or through
 * capture.
 */
class LegacyMigrationArchive private constructor(
    val directory: File,
    private val manifest: JSONObject
) {
    /**
     * Describes one copied sidecar as recorded in the manifest. Data class equality lets payload
     * test membership by value.
     */
    data class Entry(
        val key: String,
        val sha256: String,
        val relativePath: String,
        val bytes: Long
    )

    /**
     * The manifest fields below are parsed in the constructor, so a missing key or wrongly typed
     * value throws JSONException before verify ever runs.
     */
    val id: String = manifest.getString("id")
    val entries: List<Entry> = manifest.getJSONArray("sidecars").let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            Entry(
                key = item.getString("key"),
                sha256 = item.getString("sha256"),
                relativePath = item.getString("path"),
                bytes = item.getLong("bytes")
            )
        }
    }
    val sessionKeys: List<String> = manifest.getJSONArray("session").let { a ->
        List(a.length(), a::getString)
    }
    /**
     * isNull is true both for an absent key and for the JSON null that capture writes when there
     * is no position.
     */
    val currentPosition: Int? =
        if (manifest.isNull("current_position")) null else manifest.getInt("current_position")
    /**
     * Reverses the encoding used in capture: an empty document_id or sha256 becomes null, and a
     * media_id of -1 (or any value of 0 or below) becomes null. For example, -1 gives null and 42
     * gives 42.
     */
    val bindings: List<LegacySourceBinding> = manifest.getJSONArray("bindings").let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val source = item.getJSONObject("source")
            LegacySourceBinding(
                legacyKey = item.getString("key"),
                source = SourceEvidence(
                    uri = source.getString("uri"),
                    sourceKey = source.getString("source_key"),
                    authority = source.getString("authority"),
                    documentId = source.optString("document_id").ifEmpty { null },
                    mediaId = source.optLong("media_id", -1L).takeIf { it > 0 },
                    displayName = source.getString("name"),
                    mime = source.getString("mime"),
                    size = source.getLong("size"),
                    width = source.getInt("width"),
                    height = source.getInt("height"),
                    orientation = source.getInt("orientation"),
                    sha256 = source.optString("sha256").ifEmpty { null },
                    availability = SourceAvailability.valueOf(source.getString("availability"))
                )
            )
        }
    }

    @Throws(IOException::class)
    fun payload(entry: Entry): String {
        require(entry in entries && entry.bytes <= MAX_EDIT_BYTES)
        val file = checkedFile(entry)
        require(file.length() == entry.bytes && sha256(file) == entry.sha256) { "ARCHIVE_PAYLOAD_CHANGED" }
        return file.readText()
    }

    @Throws(IOException::class)
    fun verify() {
        // The UUID that capture generates has 36 characters of hex digits and hyphens, so it
        // matches this pattern.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,64}")))
        // Rejects two entries with the same key.
        require(entries.map { it.key }.distinct().size == entries.size)
        // With three session keys only positions 0 to 2 pass; with an empty session only null
        // passes.
        require(currentPosition == null || sessionKeys.indices.contains(currentPosition))
        entries.forEach { entry ->
            require(
                validKey(entry.key) &&
                    entry.bytes >= 0 &&
                    entry.sha256.matches(Regex("[a-f0-9]{64}"))
            )
            // checkedFile also enforces the sidecars/<key>.json layout and that the file stays
            // inside the archive directory.
            val file = checkedFile(entry)
            require(file.length() == entry.bytes && sha256(file) == entry.sha256) { "ARCHIVE_PAYLOAD_CHANGED" }
        }
        require(
            sessionKeys.all(::validKey) &&
                bindings.all { validKey(it.legacyKey) }
        )
        // Every binding needs a 64-character lowercase hex source key, a file: or content: URI,
        // orientation from 1 to 8, and non-negative width, height and size.
        bindings.forEach { binding ->
            val source = binding.source
            require(
                source.sourceKey.matches(Regex("[a-f0-9]{64}")) &&
                    (
                        source.uri.startsWith("file:") ||
                            source.uri.startsWith("content:")
                    ) &&
                    source.width >= 0 &&
                    source.height >= 0 &&
                    source.orientation in 1..8 &&
                    source.size >= 0
            )
        }
    }

    /**
     * Rebuilds the only allowed path from the key. The canonical comparison then resolves "..",
     * "." and symbolic links before testing containment, and the target must be a regular file.
     */
    private fun checkedFile(entry: Entry): File {
        require(
            entry.relativePath == "sidecars/${entry.key}.json"
        )
        val file = File(directory, entry.relativePath)
        // The resolved path must stay inside the archive directory.
        require(
            file.canonicalFile.toPath().startsWith(directory.canonicalFile.toPath()) &&
                file.isFile
        )
        return file
    }

    companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes.
         */
        const val MAX_EDIT_BYTES = 2L * 1024 * 1024

        /**
         * Accepts "media-" followed by a positive integer with no leading zero, or "uri-" followed
         * by 16 lowercase hex digits. For example, media-12 passes while media-012 and uri-ABC
         * fail.
         */
        fun validKey(key: String): Boolean =
            key.matches(Regex("(?:media-[1-9][0-9]*|uri-[0-9a-f]{16})"))

        @Throws(IOException::class)
        fun capture(
            legacyDirectory: File,
            snapshots: File,
            bindings: List<LegacySourceBinding>,
            session: List<String>,
            currentPosition: Int?
        ): LegacyMigrationArchive {
            // Inputs are validated before anything is created on disk.
            require(bindings.all { validKey(it.legacyKey) })
            require(session.all(::validKey))
            require(currentPosition == null || currentPosition in session.indices)
            val root = legacyDirectory.canonicalFile.toPath()
            val archiveRoot = snapshots.canonicalFile.toPath()
            // Neither directory may contain the other after canonical resolution, so copying never
            // writes into the tree being read.
            require(!archiveRoot.startsWith(root) && !root.startsWith(archiveRoot)) { "ARCHIVE_MUST_BE_SEPARATE" }
            // Either pending-edit-batch file means the legacy state is mid-batch, and capture
            // refuses to start.
            require(File(legacyDirectory, "pending-edit-batch.json").exists().not()) { "LEGACY_BATCH_NOT_SETTLED" }
            require(File(legacyDirectory, "pending-edit-batch.json.bak").exists().not()) { "LEGACY_BATCH_NOT_SETTLED" }
            val id = UUID.randomUUID().toString()
            val target = File(snapshots, id)
            // mkdirs returns false if the directory already exists, so check throws
            // IllegalStateException rather than reusing a directory.
            check(target.mkdirs())
            val sidecars = org.json.JSONArray()
            // A null listing is treated as empty. Stripping suffixes maps "media-7.json.bak" to
            // "media-7.json" and then to "media-7", so both files for a key land in one group.
            // Sorting keeps the sidecar order in the manifest stable.
            legacyDirectory.listFiles().orEmpty()
                .filter {
                    it.isFile &&
                        (it.name.endsWith(".json") || it.name.endsWith(".json.bak")) &&
                        validKey(it.name.removeSuffix(".bak").removeSuffix(".json"))
                }
                .groupBy { it.name.removeSuffix(".bak").removeSuffix(".json") }
                .toSortedMap()
                .forEach { (key, candidates) ->
                    // Prefer the backup copy when both the sidecar and its .bak exist.
                    val source = candidates.firstOrNull { it.name.endsWith(".bak") } ?: candidates.single()
                    // single() holds when there is no .bak, because the group then has exactly one
                    // .json file.
                    val relativePath = "sidecars/$key.json"
                    val destination = File(target, relativePath).apply { parentFile!!.mkdirs() }
                    // The source is hashed before copying, and afterwards both files are hashed
                    // again, so a change to the source during the copy, or a mismatched copy,
                    // aborts the capture.
                    val hash = sha256(source)
                    source.inputStream().use { input ->
                        destination.outputStream().use { output ->
                            input.copyTo(output, 65536)
                            // Flushes the copy to storage before its hash is compared and
                            // recorded.
                            output.fd.sync()
                        }
                    }
                    if (sha256(destination) != hash || sha256(source) != hash) {
                        throw IllegalStateException("LEGACY_CHANGED_DURING_CAPTURE")
                    }
                    // The recorded size is the destination's length, which is the value verify
                    // later compares against.
                    sidecars.put(
                        JSONObject()
                            .put("key", key)
                            .put("sha256", hash)
                            .put("path", relativePath)
                            .put("bytes", destination.length())
                    )
                }
            // The version 1 written here is the only value open accepts.
            val manifest = JSONObject()
                .put("version", 1)
                .put("id", id)
                .put("sidecars", sidecars)
                .put("session", org.json.JSONArray(session))
                .put("current_position", currentPosition ?: JSONObject.NULL)
                .put(
                    "bindings",
                    org.json.JSONArray().apply {
                        bindings.forEach { binding ->
                            val source = binding.source
                            put(
                                JSONObject()
                                    .put("key", binding.legacyKey)
                                    .put(
                                        "source",
                                        JSONObject()
                                            .put("uri", source.uri)
                                            .put("source_key", source.sourceKey)
                                            .put("authority", source.authority)
                                            .put("document_id", source.documentId ?: "")
                                            .put("media_id", source.mediaId ?: -1L)
                                            .put("name", source.displayName)
                                            .put("mime", source.mime)
                                            .put("size", source.size)
                                            .put("width", source.width)
                                            .put("height", source.height)
                                            .put("orientation", source.orientation)
                                            .put("sha256", source.sha256 ?: "")
                                            .put("availability", source.availability.name)
                                    )
                            )
                        }
                    }
                )
            // The manifest is written only after every sidecar has been copied, synced and hashed.
            writeAtomicJson(File(target, "manifest.json"), manifest.toString())
            // Reopening runs the full verify against the files just written.
            return open(target)
        }

        @Throws(IOException::class)
        fun open(directory: File): LegacyMigrationArchive {
            val manifest = JSONObject(File(directory, "manifest.json").readText())
            // The version must be a JSON number equal to 1, so 1 and 1.0 both pass but the string
            // "1" fails.
            require(manifest.get("version") is Number && manifest.getDouble("version") == 1.0)
            return LegacyMigrationArchive(directory, manifest).also { it.verify() }
        }

        /**
         * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters, the form
         * verify expects. Masking with 0xff turns the signed byte -1 into 255, so it prints as
         * "ff".
         */
        fun sha256(file: File): String =
            MessageDigest.getInstance("SHA-256").also { digest ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
            }.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
