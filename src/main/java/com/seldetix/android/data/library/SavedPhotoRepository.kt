/*
 * Keeps photo edit parameters in a SQLite database, keyed by a fingerprint of each source URI
 * string, together with legacy import claims, source content baselines, retired source locations,
 * one saved workbench session and a hidden-photo list. URIs that EditVersionUri owns are sent to
 * EditVersionRepository, and all others go to the assets and edits tables. Most writes run inside
 * transaction(). Helpers such as read, list and checkSource that are called from inside that block
 * join the caller's transaction, so a failure at any step rolls back the whole operation. Stored
 * params are checked with checkEditable before they are overwritten, and the checkpoint hook fires
 * at fixed stages of import, batch save and relink.
 */
package com.seldetix.android.data.library

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import com.seldetix.android.core.model.CanonicalJson
import com.seldetix.android.core.model.EditVersion
import com.seldetix.android.core.model.EditVersionUri
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.HalationModel
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.data.local.writeAtomicJson
import java.io.Closeable
import java.io.File
import org.json.JSONObject

/**
 * Instances come only from open(), which runs the schema migrations on the new instance before
 * returning it.
 */
class SavedPhotoRepository private constructor(
    private val directory: File,
    private val db: SQLiteDatabase,
) : Closeable {
    /**
     * Stages reported to the checkpoint hook. BACKUP_READY fires before any transaction. The
     * *_WRITTEN and SOURCE_RELINKED stages fire inside a transaction before it commits, and the
     * *_COMMITTED stages fire after it has returned.
     */
    enum class Checkpoint {
        BACKUP_READY,
        IMPORT_WRITTEN,
        IMPORT_COMMITTED,
        BATCH_WRITTEN,
        SOURCE_RELINKED,
        SOURCE_RELINK_COMMITTED,
    }

    /**
     * An access-ordered LRU of at most 8 raw params strings that already passed validate, so
     * checkEditable can skip parsing them again.
     */
    private val validated = object : LinkedHashMap<String, Boolean>(8, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 8
    }
    /**
     * An access-ordered LRU of at most 64 URI strings and their fingerprints, so repeated lookups
     * of the same URI skip hashing.
     */
    private val sourceKeys = object : LinkedHashMap<String, String>(64, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 64
    }
    val organization = PhotoOrganizationRepository(db)
    /**
     * The version repository runs the same editability check on version params as this class runs
     * on its own edits.
     */
    val versions: EditVersionRepository = EditVersionRepository(db) { checkEditable(it) }
    /**
     * A no-op by default. It receives each Checkpoint in the order the operation reaches it.
     */
    internal var checkpoint: (Checkpoint) -> Unit = {}

    /**
     * The key comes from the exact URI string with a "uri-v1:" prefix, so two spellings of one
     * location give two different keys.
     */
    private fun key(uri: Uri): String {
        val value = uri.toString()
        return sourceKeys.getOrPut(value) {
            CanonicalJson.fingerprint("uri-v1:$value")
        }
    }

    /**
     * Version URIs return that version's params. Other URIs look up the edit joined to the asset
     * with this source key. When nothing is found but retired_sources maps the URI to another
     * location, the call throws SOURCE_RELINKED instead of reporting the photo as unedited.
     */
    fun read(uri: Uri): String? {
        if (EditVersionUri.owns(uri)) return versions.find(EditVersionUri.id(uri)).paramsJson
        val params = db.rawQuery(
            "SELECT e.params FROM edits e JOIN assets a USING(asset_id) WHERE a.source_key=?",
            arrayOf(key(uri)),
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        if (params == null && resolveLocation(uri.toString()) != uri.toString()) error("SOURCE_RELINKED")
        return params
    }

    /**
     * Goes through read, so a relinked source throws here as well instead of returning false.
     */
    fun exists(uri: Uri) = read(uri) != null

    /**
     * Imports a legacy edit at most once per source. An existing edit wins, and a null raw string
     * means there is nothing to import. Otherwise raw is size-checked and parsed, backed up to a
     * file named by the legacy key and the content fingerprint, and then inserted together with a
     * legacy_claims row in one transaction. The result is read back after the commit.
     */
    fun adopt(uri: Uri, legacyKey: String, raw: String?, name: String): String? {
        require(LegacyMigrationArchive.validKey(legacyKey))
        read(uri)?.let { return it }
        if (raw == null) return null
        // The limit is 2097152 bytes of the encoded string, not its character count.
        require(raw.toByteArray().size <= 2097152) { "EDIT_TOO_LARGE" }
        // Parsing only rejects malformed JSON before anything is written. The parsed object is
        // discarded.
        JSONObject(raw)
        val hash = CanonicalJson.fingerprint(raw)
        val backup = File(directory, "legacy-backups/$legacyKey-$hash.json")
        if (!backup.exists()) writeAtomicJson(backup, raw)
        // A backup file that already exists under this name but holds different text stops the
        // import, so the backup always equals what gets inserted.
        check(backup.readText() == raw) { "BACKUP_CHANGED" }
        checkpoint(Checkpoint.BACKUP_READY)
        transaction {
            // Checked again under the transaction because another caller may have imported this
            // source after the first read.
            if (read(uri) != null) return@transaction
            // A legacy key already claimed by a different source key aborts with
            // LEGACY_SOURCE_AMBIGUOUS, so one legacy edit is never attached to two photos.
            db.rawQuery(
                "SELECT source_key FROM legacy_claims WHERE legacy_key=?",
                arrayOf(legacyKey),
            ).use { if (it.moveToFirst()) check(it.getString(0) == key(uri)) { "LEGACY_SOURCE_AMBIGUOUS" } }
            insert(uri, raw, name)
            db.insertWithOnConflict("legacy_claims", null, values(
                "legacy_key" to legacyKey,
                "source_key" to key(uri),
                "backup" to backup.name,
                "sha256" to hash,
            ), SQLiteDatabase.CONFLICT_ABORT)
            checkpoint(Checkpoint.IMPORT_WRITTEN)
        }
        checkpoint(Checkpoint.IMPORT_COMMITTED)
        return read(uri)
    }

    /**
     * Parses json before touching the database, so malformed input writes nothing. Stored params
     * that fail validation block the overwrite. Identical text returns early without bumping
     * revision or updated_at.
     */
    fun save(uri: Uri, json: String, name: String) {
        transaction {
            val next = JSONObject(json)
            val current = read(uri)
            checkEditable(current)
            if (current == json) return@transaction
            if (current == null) insert(uri, json, name) else update(uri, json)
            // The new string is cached only if it passes validate. A failure here is swallowed,
            // and the save still commits.
            rememberValidation(json, next)
        }
    }

    /**
     * expected is the params string the caller last saw, and null means no edit should exist yet.
     * It is compared by exact text against read().
     */
    data class PendingWrite(val uri: Uri, val expected: String?, val json: String)

    /**
     * Every target is checked before any row is written, so one stale or read-only target leaves
     * the whole batch unwritten.
     */
    fun saveBatch(writes: List<PendingWrite>, names: Map<Uri, String>) {
        transaction {
            // Targets are compared by source key, so the same URI given twice fails as
            // EDIT_TARGET_ALIAS.
            check(writes.map { key(it.uri) }.distinct().size == writes.size) { "EDIT_TARGET_ALIAS" }
            writes.forEach {
                check(read(it.uri) == it.expected) { "EDIT_TARGET_CHANGED" }
                checkEditable(it.expected)
                JSONObject(it.json)
            }
            writes.forEach { write ->
                if (write.expected == null) {
                    // A missing name becomes blank, and insert then falls back to the URI's last
                    // path segment.
                    insert(write.uri, write.json, names[write.uri].orEmpty())
                } else {
                    update(write.uri, write.json)
                }
            }
            checkpoint(Checkpoint.BATCH_WRITTEN)
        }
    }

    /**
     * Returns visible (not hidden) photos that match filter, newest update first, with asset_id
     * breaking ties so paging is stable.
     */
    fun list(
        limit: Int,
        offset: Int,
        filter: PhotoLibraryFilter = PhotoLibraryFilter(),
    ): List<SavedPhoto> {
        require(limit in 1..100 && offset >= 0)
        val (where, args) = visibleSelection(filter)
        return db.rawQuery(
            PHOTO_COLUMNS +
                where + " ORDER BY e.updated_at DESC,a.asset_id LIMIT ? OFFSET ?",
            args + arrayOf(limit.toString(), offset.toString()),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.photo()) } }
    }

    /**
     * Counts every edit that is not hidden and ignores any filter.
     */
    fun count() = db.rawQuery(
        "SELECT COUNT(*) FROM edits e WHERE NOT EXISTS(SELECT 1 FROM hidden_photos h WHERE h.asset_id=e.asset_id)",
        null,
    ).use { it.moveToFirst(); it.getLong(0) }

    /**
     * Joins photo_marks because the selection clause from PhotoOrganizationRepository may refer to
     * columns of m.
     */
    fun matchingCount(filter: PhotoLibraryFilter): Long {
        val (where, args) = visibleSelection(filter)
        return db.rawQuery(
            "SELECT COUNT(*) FROM assets a JOIN edits e USING(asset_id)" +
                " LEFT JOIN photo_marks m USING(asset_id)" + where,
            args,
        ).use { it.moveToFirst(); it.getLong(0) }
    }

    /**
     * One transaction gives the album list, the 60-row page and both counts a consistent view.
     * Album member counts leave out hidden photos.
     */
    fun page(filter: PhotoLibraryFilter, offset: Int): PhotoLibraryPage = transaction {
        val albums = db.rawQuery(
            "SELECT a.album_id,a.name,COUNT(member.asset_id) FROM albums a" +
                " LEFT JOIN album_members member ON member.album_id=a.album_id" +
                " AND NOT EXISTS(SELECT 1 FROM hidden_photos h WHERE h.asset_id=member.asset_id)" +
                " GROUP BY a.album_id ORDER BY a.created_at,a.album_id",
            null,
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(PhotoAlbum(
            cursor.getString(0), cursor.getString(1), cursor.getLong(2),
        )) } }
        PhotoLibraryPage(
            list(60, offset, filter),
            albums,
            matchingCount(filter),
            count(),
        )
    }

    /**
     * Adds the hidden-photo exclusion to the filter clause. An empty clause becomes " WHERE NOT
     * EXISTS(...)", and a non-empty one is followed by " AND NOT EXISTS(...)".
     */
    private fun visibleSelection(filter: PhotoLibraryFilter): Pair<String, Array<String>> {
        val (where, args) = PhotoOrganizationRepository.selection(filter)
        val joined = if (where.isBlank()) " WHERE " else "$where AND "
        return (joined + "NOT EXISTS(SELECT 1 FROM hidden_photos h WHERE h.asset_id=a.asset_id)") to args
    }

    /**
     * Loads up to 5000 matching photos in 100-row pages, using the rows collected so far as the
     * offset. With 250 matches it queries offsets 0, 100 and 200.
     */
    fun selectable(filter: PhotoLibraryFilter): List<SavedPhoto> = transaction {
        val total = matchingCount(filter)
        require(total <= 5000) { "PHOTO_SELECTION_TOO_LARGE" }
        buildList {
            while (size < total) addAll(list(100, size, filter))
        }
    }

    /**
     * Hides 1 to 5000 distinct photos. Each one must still exist with the same uri, variant and
     * revision and must not already be hidden. All checks finish before the first insert, so the
     * batch is all or nothing.
     */
    fun hide(expected: List<SavedPhoto>) {
        transaction {
            require(expected.isNotEmpty() && expected.size <= 5000)
            require(expected.map { it.assetId }.distinct().size == expected.size)
            expected.forEach { target ->
                val current = find(target.assetId)
                check(current != null &&
                    current.uri == target.uri &&
                    current.variantId == target.variantId &&
                    current.revision == target.revision) { "EDIT_TARGET_CHANGED" }
                check(!db.rawQuery("SELECT 1 FROM hidden_photos WHERE asset_id=?", arrayOf(target.assetId)).use { it.moveToFirst() }) {
                    "EDIT_TARGET_CHANGED"
                }
            }
            expected.forEach { target ->
                db.insertOrThrow("hidden_photos", null, values("asset_id" to target.assetId))
            }
        }
    }

    /**
     * Unhides the photos for these source URIs. Version URIs and URIs with no asset are skipped.
     */
    fun restoreImported(uris: List<Uri>) {
        transaction {
            uris.distinct()
                .filterNot(EditVersionUri::owns)
                .forEach { uri ->
                    findByUri(uri)?.let { photo ->
                        db.delete("hidden_photos", "asset_id=?", arrayOf(photo.assetId))
                    }
                }
        }
    }

    fun find(assetId: String): SavedPhoto? =
        db.rawQuery(
            PHOTO_COLUMNS + " WHERE a.asset_id=?",
            arrayOf(assetId),
        ).use { if (it.moveToFirst()) it.photo() else null }

    fun findByUri(uri: Uri): SavedPhoto? =
        db.rawQuery(
            PHOTO_COLUMNS + " WHERE a.source_key=?",
            arrayOf(key(uri)),
        ).use { if (it.moveToFirst()) it.photo() else null }

    /**
     * After the version is deleted, the callback removes its URI from the saved workbench session.
     */
    fun deleteVersion(expected: EditVersion) {
        versions.delete(expected) { deleted ->
            session()?.let { writeSession(it.without(setOf(deleted))) }
        }
    }

    /**
     * Reloads the photo by asset id and requires the same uri and revision. Its stored params must
     * also pass the editability check.
     */
    private fun current(expected: SavedPhoto): SavedPhoto {
        val current = find(expected.assetId) ?: error("EDIT_MISSING")
        check(current.uri == expected.uri && current.revision == expected.revision) {
            "EDIT_TARGET_CHANGED"
        }
        checkEditable(read(Uri.parse(current.uri)))
        return current
    }

    /**
     * Records the first verified hash and size for the photo. When a baseline already exists, the
     * new evidence must match it, and CONFLICT_IGNORE keeps the old row. The return value is
     * insertWithOnConflict's row id. The !! throws when verified evidence carries no hash.
     */
    fun checkSource(expected: SavedPhoto, source: SourceEvidence): Long = transaction {
        val current = current(expected)
        require(source.verified && source.uri == current.uri) { "SOURCE_UNAVAILABLE" }
        current.sourceSha256?.let { check(matches(current, source)) { "SOURCE_CONTENT_CHANGED" } }
        db.insertWithOnConflict("source_checks", null, values(
            "asset_id" to current.assetId,
            "sha256" to source.sha256!!,
            "bytes" to source.size,
        ), SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Moves an asset to a new source location after checking that its content equals the stored
     * baseline. If photo P moves from A to B, retired_sources maps A to P. After that,
     * resolveLocation("A") returns B and read(A) throws SOURCE_RELINKED.
     */
    fun relink(expected: SavedPhoto, source: SourceEvidence) {
        transaction {
            val current = current(expected)
            require(source.verified) { "SOURCE_UNAVAILABLE" }
            // Same location: only the baseline is recorded or checked, and nothing is remapped.
            if (source.uri == current.uri) {
                checkSource(current, source)
                return@transaction
            }
            checkNotNull(current.sourceSha256) { "SOURCE_BASELINE_MISSING" }
            check(matches(current, source)) { "SOURCE_CONTENT_CHANGED" }
            val newKey = key(Uri.parse(source.uri))
            db.rawQuery("SELECT asset_id FROM assets WHERE source_key=?", arrayOf(newKey)).use {
                check(!it.moveToFirst()) { "SOURCE_ALREADY_REGISTERED" }
            }
            // Clears any earlier retirement of the new location so that it stops resolving through
            // retired_sources.
            db.delete("retired_sources", "source_key=?", arrayOf(newKey))
            val session = session()
            // Refuses a target that already appears in the workbench session, because remapping
            // would leave it there twice.
            session?.let { saved ->
                check(saved.photos.none { it == source.uri }) { "SOURCE_ALREADY_REGISTERED" }
            }
            db.insertWithOnConflict("retired_sources", null, values(
                "source_key" to key(Uri.parse(current.uri)),
                "asset_id" to current.assetId,
            ), SQLiteDatabase.CONFLICT_REPLACE)
            db.execSQL(
                "UPDATE assets SET source_key=?,uri=?,name=? WHERE asset_id=?",
                arrayOf<Any>(newKey, source.uri, source.displayName, current.assetId),
            )
            // Rewrites session entries that point at the old location so they point at the new
            // one.
            session?.let { writeSession(it.remap(::resolveLocation)) }
            checkpoint(Checkpoint.SOURCE_RELINKED)
        }
        checkpoint(Checkpoint.SOURCE_RELINK_COMMITTED)
    }

    /**
     * The workbench holds a single row with id 'default'.
     */
    fun session(): SavedEditSession? = db.rawQuery(
        "SELECT payload FROM workbench WHERE id='default'",
        null,
    ).use { if (it.moveToFirst()) SavedEditSession.fromJson(it.getString(0)) else null }

    fun saveSession(snapshot: SavedEditSession) {
        transaction {
            session()
            // Retired URIs in the snapshot are replaced by their current locations before storing.
            writeSession(snapshot.remap(::resolveLocation))
        }
    }

    /**
     * Drops entries for deleted edit versions, limits the JSON to 2097152 characters, and skips
     * the write when the stored payload is already identical.
     */
    private fun writeSession(session: SavedEditSession) {
        val deleted = session.photos.filterTo(mutableSetOf()) { value ->
            val uri = Uri.parse(value)
            EditVersionUri.owns(uri) && versions.deleted(EditVersionUri.id(uri))
        }
        val payload = session.without(deleted).toJson()
        require(payload.length <= 2097152) { "WORKBENCH_TOO_LARGE" }
        val unchanged = db.rawQuery(
            "SELECT payload FROM workbench WHERE id='default'",
            null,
        ).use { it.moveToFirst() && it.getString(0) == payload }
        if (!unchanged) db.insertWithOnConflict("workbench", null, values(
            "id" to "default",
            "payload" to payload,
        ), SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Maps a retired source URI to the URI its asset was relinked to.
    internal fun resolveLocation(uri: String): String {
        // A URI whose key is not retired comes back unchanged. Only one step is followed: the
        // asset's current uri is returned without being resolved again.
        val source = key(Uri.parse(uri))
        var result = uri
        db.rawQuery(
            "SELECT a.uri FROM retired_sources r JOIN assets a USING(asset_id) WHERE r.source_key=?",
            arrayOf(source),
        ).use { if (it.moveToFirst()) result = it.getString(0) }
        return result
    }

    /**
     * A photo with no baseline never matches. A LEFT JOIN miss leaves sourceSize null, and that
     * fails the null check.
     */
    private fun matches(photo: SavedPhoto, source: SourceEvidence) =
        photo.sourceSha256 == source.sha256 &&
            photo.sourceSize != null &&
            photo.sourceSize == source.size

    /**
     * Column indexes follow PHOTO_COLUMNS. Index 7 (bytes) is null when no source_checks row
     * exists.
     */
    private fun Cursor.photo() = SavedPhoto(
        getString(0), getString(1), getString(2), getString(3), getLong(4),
        getLong(5), getString(6), if (isNull(7)) null else getLong(7),
        getInt(8), PhotoLabel.fromId(getString(9)),
    )

    /**
     * Creates a new asset with a random id and its single edit at revision 1. The edit is tagged
     * with the legacy render version.
     */
    private fun insert(uri: Uri, json: String, name: String) {
        val id = java.util.UUID.randomUUID().toString()
        db.insertOrThrow("assets", null, values(
            "asset_id" to id,
            "source_key" to key(uri),
            "uri" to uri.toString(),
            "name" to name.ifBlank { uri.lastPathSegment.orEmpty() },
        ))
        db.insertOrThrow("edits", null, values(
            "variant_id" to java.util.UUID.randomUUID().toString(),
            "asset_id" to id,
            "params" to json,
            "revision" to 1L,
            "updated_at" to System.currentTimeMillis(),
            "render_version" to LibraryPrototypeRepository.LEGACY_RENDER,
        ))
    }

    /**
     * Version URIs are saved through the version repository. Other edits have revision increased
     * by one, found through their asset's source key.
     */
    private fun update(uri: Uri, json: String) {
        if (EditVersionUri.owns(uri)) {
            versions.save(EditVersionUri.id(uri), json)
            return
        }
        db.execSQL(
            "UPDATE edits SET params=?,revision=revision+1,updated_at=? WHERE asset_id=(SELECT asset_id FROM assets WHERE source_key=?)",
            arrayOf<Any>(json, System.currentTimeMillis(), key(uri)),
        )
    }

    /**
     * Null means there is no stored edit, so there is nothing to protect. Strings that passed
     * before are skipped, and a failure throws before the string is cached.
     */
    private fun checkEditable(raw: String?) {
        if (raw == null || validated[raw] == true) return
        validate(JSONObject(raw))
        validated[raw] = true
    }

    private fun rememberValidation(raw: String, json: JSONObject) {
        runCatching { validate(json) }.onSuccess { validated[raw] = true }
    }

    /**
     * Each key also present in EditorParams defaults must have the same JSON type, and numbers
     * must be finite. Keys that are not known are ignored. A version field such as schema_version
     * of 2 is rejected as FUTURE_EDIT_READ_ONLY, while 1 or a missing field passes.
     */
    private fun validate(json: JSONObject) {
        HalationModel.requireReadable(json)
        val names = json.keys()
        while (names.hasNext()) {
            val name = names.next()
            val expected = knownTypes[name] ?: continue
            val value = json.get(name)
            val valid = when (expected) {
                "number" -> value is Number && value.toDouble().let(Double::isFinite)
                "string" -> value is String
                "boolean" -> value is Boolean
                else -> false
            }
            check(valid) { "INVALID_EDIT_TYPE" }
        }
        for (name in listOf(
            "schema_version", "gradeVersion", "grade_version",
            "colorPipelineVersion", "color_pipeline_version",
        )) {
            check(!json.has(name) || json.optDouble(name, Double.NaN) == 1.0) { "FUTURE_EDIT_READ_ONLY" }
        }
    }

    /**
     * If block throws, setTransactionSuccessful is skipped and endTransaction rolls back. When
     * this runs nested, the failure also marks the outer transaction as failed.
     */
    private fun <T> transaction(block: () -> T): T {
        db.beginTransactionNonExclusive()
        return try {
            block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    override fun close() = db.close()

    companion object {
        // Photos with no marks read as rating 0 and label 'none'.
        private const val PHOTO_COLUMNS =
            "SELECT a.asset_id,e.variant_id,a.uri,a.name,e.revision,e.updated_at," +
                "s.sha256,s.bytes,COALESCE(m.rating,0),COALESCE(m.label,'none')" +
                " FROM assets a JOIN edits e USING(asset_id)" +
                " LEFT JOIN source_checks s USING(asset_id)" +
                " LEFT JOIN photo_marks m USING(asset_id)"
        // The expected type of each known key comes from the default EditorParams JSON. It is
        // built once, on first validation.
        private val knownTypes: Map<String, String> by lazy {
            val defaults = EditorParams().toJson()
            defaults.keys().asSequence().associateWith { name ->
                when (val value = defaults.get(name)) {
                    is Number -> "number"
                    is Boolean -> "boolean"
                    else -> "string"
                }
            }
        }

        // The error handler replaces Android's default, which deletes the database files on
        // corruption, with a log line.
        fun open(directory: File): SavedPhotoRepository {
            check(directory.isDirectory || directory.mkdirs())
            val db = SQLiteDatabase.openDatabase(
                File(directory, "saved-photos.db").absolutePath,
                null,
                SQLiteDatabase.CREATE_IF_NECESSARY or SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
            ) { Log.e("SavedPhotos", "Database corruption detected; files retained") }
            // Each step upgrades the schema by exactly one version in its own transaction, so an
            // interrupted upgrade resumes from the last committed version. Versions above 5 are
            // refused, and any failure closes the database before the error is rethrown.
            try {
                db.setForeignKeyConstraintsEnabled(true)
                require(db.version in 0..5) { "UNSUPPORTED_SAVED_PHOTOS_VERSION" }
                return SavedPhotoRepository(directory, db).apply {
                    if (db.version == 0) transaction {
                        db.execSQL("CREATE TABLE assets(asset_id TEXT PRIMARY KEY,source_key TEXT UNIQUE NOT NULL,uri TEXT NOT NULL,name TEXT NOT NULL)")
                        db.execSQL("CREATE TABLE edits(variant_id TEXT PRIMARY KEY,asset_id TEXT UNIQUE NOT NULL REFERENCES assets(asset_id),params TEXT NOT NULL,revision INTEGER NOT NULL CHECK(revision>0),updated_at INTEGER NOT NULL,render_version TEXT NOT NULL)")
                        db.execSQL("CREATE INDEX edit_updated ON edits(updated_at DESC)")
                        db.execSQL("CREATE TABLE legacy_claims(legacy_key TEXT PRIMARY KEY,source_key TEXT NOT NULL,backup TEXT NOT NULL,sha256 TEXT NOT NULL)")
                        db.version = 1
                    }
                    if (db.version == 1) transaction {
                        db.execSQL("CREATE TABLE source_checks(asset_id TEXT PRIMARY KEY REFERENCES assets(asset_id),sha256 TEXT NOT NULL,bytes INTEGER NOT NULL CHECK(bytes>0))")
                        db.execSQL("CREATE TABLE retired_sources(source_key TEXT PRIMARY KEY,asset_id TEXT NOT NULL REFERENCES assets(asset_id))")
                        db.execSQL("CREATE TABLE workbench(id TEXT PRIMARY KEY,payload TEXT NOT NULL)")
                        db.version = 2
                    }
                    if (db.version == 2) transaction {
                        PhotoOrganizationRepository.createSchema(db)
                        db.version = 3
                    }
                    if (db.version == 3) transaction {
                        EditVersionRepository.createSchema(db)
                        db.version = 4
                    }
                    if (db.version == 4) transaction {
                        db.execSQL("CREATE TABLE hidden_photos(asset_id TEXT PRIMARY KEY REFERENCES assets(asset_id))")
                        db.version = 5
                    }
                }
            } catch (failure: Throwable) {
                db.close()
                throw failure
            }
        }

        // Accepts only String and Long values, so a count must be passed as Long (for example 1L);
        // any other type throws.
        private fun values(vararg entries: Pair<String, Any>) = ContentValues().apply {
            entries.forEach { (name, value) ->
                when (value) {
                    is String -> put(name, value)
                    is Long -> put(name, value)
                    else -> error("Invalid column value")
                }
            }
        }
    }
}
