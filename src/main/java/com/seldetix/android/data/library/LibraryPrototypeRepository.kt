/*
 * Keeps migrated legacy edits in a SQLite sandbox database of assets, their locations, edit
 * variants, per-key migration state, per-archive attempt logs and sessions. openSandbox opens the
 * file and applies the schema when the database is new. migrate handles an archive one entry at a
 * time, each in its own transaction: it picks a MigrationState, imports entries with one verified
 * source as an asset plus a default variant, then records the archive's session in a final
 * transaction. The other methods read variants, edit them under revision checks, relocate assets
 * and downgrade availability; every public instance method is synchronized on the repository.
 */
package com.seldetix.android.data.library

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.seldetix.android.core.model.CanonicalJson
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.LegacySourceBinding
import com.seldetix.android.core.model.LibraryEditSupport
import com.seldetix.android.core.model.LibraryVariant
import com.seldetix.android.core.model.MigratedSession
import com.seldetix.android.core.model.MigrationRecord
import com.seldetix.android.core.model.MigrationState
import com.seldetix.android.core.model.SourceAvailability
import com.seldetix.android.core.model.SourceEvidence
import java.io.Closeable
import java.io.File
import java.util.UUID
import org.json.JSONObject

class LibraryPrototypeRepository private constructor(
    private val db: SQLiteDatabase
) : Closeable {
    /**
     * Passed to migrate's callback: BEFORE_RECORD runs before an entry's transaction,
     * RECORD_WRITTEN inside it before commit and RECORD_COMMITTED after it; the SESSION pair does
     * the same for the session transaction. A callback that throws inside a transaction rolls that
     * transaction back.
     */
    enum class Checkpoint {
        BEFORE_RECORD,
        RECORD_WRITTEN,
        RECORD_COMMITTED,
        SESSION_WRITTEN,
        SESSION_COMMITTED
    }

    /**
     * Row counts returned by counts(); migration_attempts and session_items are not counted.
     */
    data class Counts(
        val assets: Long,
        val locations: Long,
        val variants: Long,
        val migrations: Long,
        val sessions: Long
    )

    companion object {
        /**
         * Stored as render_version only for variants whose support is LEGACY; every other variant
         * gets "preserved-unknown".
         */
        const val LEGACY_RENDER = "android-legacy-v1"

        /**
         * Applied once, when the database is at version 0; the partial unique index
         * one_default_variant allows at most one is_default=1 variant per asset.
         */
        private val schema = listOf(
            "CREATE TABLE assets(asset_id TEXT PRIMARY KEY,source_key TEXT NOT NULL UNIQUE,source_revision TEXT NOT NULL,mime TEXT NOT NULL,byte_size INTEGER NOT NULL CHECK(byte_size>0),width INTEGER NOT NULL,height INTEGER NOT NULL,orientation INTEGER NOT NULL,sha256 TEXT NOT NULL)",
            "CREATE TABLE locations(source_key TEXT PRIMARY KEY,asset_id TEXT NOT NULL REFERENCES assets(asset_id),uri TEXT NOT NULL,authority TEXT NOT NULL,document_id TEXT,availability TEXT NOT NULL,sha256 TEXT NOT NULL)",
            "CREATE TABLE variants(variant_id TEXT PRIMARY KEY,asset_id TEXT NOT NULL REFERENCES assets(asset_id),is_default INTEGER NOT NULL CHECK(is_default IN (0,1)),params_json TEXT NOT NULL,revision INTEGER NOT NULL CHECK(revision>0),edit_schema_version INTEGER NOT NULL,render_version TEXT NOT NULL,support TEXT NOT NULL)",
            "CREATE UNIQUE INDEX one_default_variant ON variants(asset_id) WHERE is_default=1",
            "CREATE TABLE migrations(legacy_key TEXT PRIMARY KEY,payload_sha TEXT NOT NULL,state TEXT NOT NULL,variant_id TEXT REFERENCES variants(variant_id))",
            "CREATE TABLE migration_attempts(archive_id TEXT NOT NULL,legacy_key TEXT NOT NULL,payload_sha TEXT NOT NULL,state TEXT NOT NULL,variant_id TEXT REFERENCES variants(variant_id),backup_path TEXT NOT NULL,PRIMARY KEY(archive_id,legacy_key))",
            "CREATE TABLE sessions(session_id TEXT PRIMARY KEY,current_position INTEGER)",
            "CREATE TABLE session_items(session_id TEXT NOT NULL REFERENCES sessions(session_id),position INTEGER NOT NULL,legacy_key TEXT NOT NULL,variant_id TEXT REFERENCES variants(variant_id),PRIMARY KEY(session_id,position))"
        )

        fun openSandbox(directory: File): LibraryPrototypeRepository {
            // Fails with IllegalStateException if the directory neither exists nor can be created.
            check(directory.isDirectory || directory.mkdirs())
            val db = SQLiteDatabase.openOrCreateDatabase(File(directory, "library-prototype.db"), null)
            try {
                // SQLite foreign keys are off per connection by default, so the REFERENCES clauses
                // are enforced only after this call.
                db.setForeignKeyConstraintsEnabled(true)
                // Version 0 is a new file and 1 is the current schema; anything higher is refused
                // rather than read with the wrong layout.
                require(db.version in 0..1) { "UNSUPPORTED_DATABASE_VERSION" }
                val repository = LibraryPrototypeRepository(db)
                if (db.version == 0) {
                    // Running the schema and the version bump in one transaction means a failed
                    // statement leaves the file at version 0, so the next open retries cleanly.
                    repository.transaction {
                        schema.forEach(db::execSQL)
                        db.version = 1
                    }
                }
                return repository
            } catch (cause: Throwable) {
                db.close()
                throw cause
            }
        }

        // Parameters with unknown keys, mistyped values or unreadable sections stay read-only.
        private fun support(json: JSONObject): LibraryEditSupport {
            // Allowed top-level keys are those of the default EditorParams JSON plus the four
            // section names.
            val known = EditorParams().toJson().keys().asSequence().toSet() +
                setOf("tone_curves", "color_adjustments", "channel_mixer", "color_wheels")
            // Any key outside that set makes the variant read-only; for example, a payload with an
            // extra key "foo" gets PRESERVED_READ_ONLY.
            if (json.keys().asSequence().all(known::contains).not()) return LibraryEditSupport.PRESERVED_READ_ONLY
            return try {
                val canonical = EditorParams().toJson()
                // Only keys that have a default value are type-checked against it; the four
                // section keys have none here and are left to fromJson.
                json.keys().forEach { key ->
                    if (canonical.has(key)) {
                        val actual = json.get(key)
                        val value = canonical.get(key)
                        // A number must be finite, so NaN or Infinity fails. A default that is not
                        // a number, boolean or string always fails.
                        val valid = when (value) {
                            is Number -> actual is Number && actual.toDouble().let { !it.isInfinite() && !it.isNaN() }
                            is Boolean -> actual is Boolean
                            is String -> actual is String
                            else -> false
                        }
                        // A failed check throws, and the catch below turns it into
                        // PRESERVED_READ_ONLY.
                        check(valid)
                    }
                }
                // Sections that parse but cannot be read show up as non-null unreadable fields,
                // and any one of them makes the result read-only.
                val params = EditorParams.fromJson(json)
                if (
                    params.unreadableToneCurves != null ||
                    params.unreadableColorAdjustments != null ||
                    params.unreadableChannelMixer != null ||
                    params.unreadableColorWheels != null
                ) LibraryEditSupport.PRESERVED_READ_ONLY else LibraryEditSupport.LEGACY
            } catch (_: Exception) {
                LibraryEditSupport.PRESERVED_READ_ONLY
            }
        }

        /**
         * Only null, String, Int and Long are accepted; any other value type fails the write with
         * IllegalStateException.
         */
        private fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
            pairs.forEach { (key, value) ->
                when (value) {
                    null -> putNull(key)
                    is String -> put(key, value)
                    is Int -> put(key, value)
                    is Long -> put(key, value)
                    else -> error("Unsupported database value")
                }
            }
        }

        /**
         * These cursor helpers look columns up by name and throw if a column is missing from the
         * result.
         */
        private fun Cursor.string(column: String) = getString(getColumnIndexOrThrow(column))
        private fun Cursor.optional(column: String) = getColumnIndexOrThrow(column).let {
            if (isNull(it)) null else getString(it)
        }
        private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
        private fun Cursor.long(column: String) = getLong(getColumnIndexOrThrow(column))
    }

    @Synchronized
    fun migrate(
        archive: LegacyMigrationArchive,
        checkpoint: (Checkpoint, String) -> Unit = { _, _ -> }
    ): List<MigrationRecord> {
        // Verification runs before any write, so an archive that fails it leaves the database
        // untouched.
        archive.verify()
        // Bindings are grouped by legacy key once, so each entry looks up its own sources.
        val bindingsByKey = archive.bindings.groupBy { it.legacyKey }
        archive.entries.forEach { entry ->
            checkpoint(Checkpoint.BEFORE_RECORD, entry.key)
            // Each entry commits on its own, so entries committed before a failure stay, and a
            // rerun reuses their migrations rows.
            transaction {
                val existing = migration(entry.key)
                // Duplicates are removed by source key and revision together, so one key seen at
                // two revisions counts as two sources and becomes AMBIGUOUS.
                val sources = bindingsByKey[entry.key].orEmpty().map(LegacySourceBinding::source)
                    .distinctBy { it.sourceKey to it.revision }
                // An entry already MIGRATED is checked again: a different payload hash, a
                // different source key, or a verified revision that differs from the stored asset
                // reports SOURCE_CHANGED with the old variant id. Otherwise the existing record is
                // returned.
                val target = if (existing?.state == MigrationState.MIGRATED) {
                    val variant = defaultVariant(existing.variantId!!)
                    val asset = scalarString(
                        "SELECT source_key FROM assets WHERE asset_id=?",
                        arrayOf(variant.assetId)
                    )!!
                    if (
                        existing.payloadSha256 != entry.sha256 ||
                        sources.any { it.sourceKey != asset } ||
                        sources.filter { it.verified }.any {
                            it.revision != scalarString("SELECT source_revision FROM assets WHERE asset_id=?", arrayOf(variant.assetId))
                        }
                    ) MigrationRecord(entry.key, MigrationState.SOURCE_CHANGED, entry.sha256, existing.variantId) else existing
                } else when {
                    existing != null && existing.payloadSha256 != entry.sha256 ->
                        MigrationRecord(entry.key, MigrationState.SOURCE_CHANGED, entry.sha256, existing.variantId)
                    entry.bytes > LegacyMigrationArchive.MAX_EDIT_BYTES ->
                        MigrationRecord(entry.key, MigrationState.INVALID, entry.sha256, null)
                    sources.size > 1 ->
                        MigrationRecord(entry.key, MigrationState.AMBIGUOUS, entry.sha256, null)
                    sources.singleOrNull()?.verified != true ->
                        MigrationRecord(entry.key, MigrationState.PENDING_SOURCE, entry.sha256, null)
                    else -> importEntry(archive, entry, sources.single())
                }
                // Rows stored as MIGRATED are never overwritten, and a SOURCE_CHANGED result is
                // never stored here. A changed payload therefore leaves the earlier hash and state
                // in migrations, and only the attempt log shows the change.
                if (existing?.state != MigrationState.MIGRATED && target.state != MigrationState.SOURCE_CHANGED) db.insertWithOnConflict(
                    "migrations",
                    null,
                    values(
                        "legacy_key" to entry.key,
                        "payload_sha" to entry.sha256,
                        "state" to target.state.name,
                        "variant_id" to target.variantId
                    ),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                // Fills in items from earlier sessions that reference this key but were recorded
                // before it migrated.
                if (target.state == MigrationState.MIGRATED) db.update(
                    "session_items",
                    values("variant_id" to target.variantId),
                    "legacy_key=? AND variant_id IS NULL",
                    arrayOf(entry.key)
                )
                // Every entry gets an attempt row keyed by archive and legacy key, so running the
                // same archive again replaces its earlier outcomes.
                db.insertWithOnConflict(
                    "migration_attempts",
                    null,
                    values(
                        "archive_id" to archive.id,
                        "legacy_key" to entry.key,
                        "payload_sha" to entry.sha256,
                        "state" to target.state.name,
                        "variant_id" to target.variantId,
                        "backup_path" to File(archive.directory, entry.relativePath).canonicalPath
                    ),
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                checkpoint(Checkpoint.RECORD_WRITTEN, entry.key)
            }
            checkpoint(Checkpoint.RECORD_COMMITTED, entry.key)
        }
        transaction {
            // CONFLICT_IGNORE keeps the first current_position stored for this archive id; a rerun
            // does not change it.
            db.insertWithOnConflict(
                "sessions",
                null,
                values("session_id" to archive.id, "current_position" to archive.currentPosition),
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // Each item's position is its index in sessionKeys; an item has a variant only if its
            // key is currently MIGRATED.
            archive.sessionKeys.forEachIndexed { index, key ->
                val migration = migration(key)?.takeIf { it.state == MigrationState.MIGRATED }
                db.insertWithOnConflict(
                    "session_items",
                    null,
                    values(
                        "session_id" to archive.id,
                        "position" to index,
                        "legacy_key" to key,
                        "variant_id" to migration?.variantId
                    ),
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // The insert is ignored if the row already exists, so this update fills a
                // variant_id that was null from an earlier run without touching one already set.
                if (migration?.variantId != null) db.update(
                    "session_items",
                    values("variant_id" to migration.variantId),
                    "session_id=? AND position=? AND variant_id IS NULL",
                    arrayOf(archive.id, index.toString())
                )
            }
            checkpoint(Checkpoint.SESSION_WRITTEN, archive.id)
        }
        checkpoint(Checkpoint.SESSION_COMMITTED, archive.id)
        // Results are sorted by legacy_key, not in archive order.
        return attempts(archive.id)
    }

    /**
     * Runs inside migrate's per-entry transaction, so the asset, location and variant writes
     * commit or roll back together with the migrations row.
     */
    private fun importEntry(
        archive: LegacyMigrationArchive,
        entry: LegacyMigrationArchive.Entry,
        source: SourceEvidence
    ): MigrationRecord {
        val payload = archive.payload(entry)
        // A payload that is not a JSON object, or cannot be canonically encoded, returns INVALID
        // before anything is written.
        val json = try {
            JSONObject(payload)
        } catch (_: Exception) {
            return MigrationRecord(entry.key, MigrationState.INVALID, entry.sha256, null)
        }
        val params = try {
            // The canonical encoding is what gets stored, and it is also what is compared against
            // an existing default variant below.
            CanonicalJson.encode(json)
        } catch (_: Exception) {
            return MigrationRecord(entry.key, MigrationState.INVALID, entry.sha256, null)
        }
        val editSupport = support(json)
        // A location already recorded for this source key means the asset exists and is reused;
        // otherwise a new asset id is generated.
        val locationAsset = scalarString("SELECT asset_id FROM locations WHERE source_key=?", arrayOf(source.sourceKey))
        val assetId = locationAsset ?: UUID.randomUUID().toString()
        if (locationAsset != null) {
            val existingRevision = scalarString("SELECT source_revision FROM assets WHERE asset_id=?", arrayOf(assetId))
            // An asset stored at another revision is reported as SOURCE_CHANGED, and nothing is
            // written for this entry.
            if (existingRevision != source.revision) return MigrationRecord(entry.key, MigrationState.SOURCE_CHANGED, entry.sha256, null)
            // If the asset already has a default variant, its params must match exactly. For
            // example, two legacy keys with the same source and identical params share one
            // variant, while different params give AMBIGUOUS.
            val existingParams = scalarString(
                "SELECT variant_id FROM variants WHERE asset_id=? AND is_default=1",
                arrayOf(assetId)
            )?.let { variant(it)!! }
            if (existingParams != null) {
                if (existingParams.paramsJson != params) return MigrationRecord(
                    entry.key,
                    MigrationState.AMBIGUOUS,
                    entry.sha256,
                    null
                )
            }
        } else db.insertOrThrow(
            "assets",
            null,
            values(
                "asset_id" to assetId,
                "source_key" to source.sourceKey,
                "source_revision" to source.revision,
                "mime" to source.mime,
                "byte_size" to source.size,
                "width" to source.width,
                "height" to source.height,
                "orientation" to source.orientation,
                "sha256" to source.sha256
            )
        )
        // Refreshes the location row (uri, availability and so on) from the new evidence, even
        // when the asset already existed.
        insertLocation(assetId, source)
        // Reuses the asset's default variant if there is one; otherwise creates it at revision 1
        // with edit schema version 1.
        val variantId = scalarString("SELECT variant_id FROM variants WHERE asset_id=? AND is_default=1", arrayOf(assetId))
            ?: UUID.randomUUID().toString().also { variant ->
                db.insertOrThrow(
                    "variants",
                    null,
                    values(
                        "variant_id" to variant,
                        "asset_id" to assetId,
                        "is_default" to 1,
                        "params_json" to params,
                        "revision" to 1L,
                        "edit_schema_version" to 1,
                        "render_version" to if (editSupport == LibraryEditSupport.LEGACY) LEGACY_RENDER else "preserved-unknown",
                        "support" to editSupport.name
                    )
                )
            }
        return MigrationRecord(entry.key, MigrationState.MIGRATED, entry.sha256, variantId)
    }

    /**
     * Returns null when no variant has this id.
     */
    @Synchronized
    fun variant(id: String): LibraryVariant? = db.rawQuery(
        "SELECT * FROM variants WHERE variant_id=?",
        arrayOf(id)
    ).use {
        if (!it.moveToFirst()) return null
        LibraryVariant(it.string("variant_id"), it.string("asset_id"), it.int("is_default") == 1, it.string("params_json"), it.long("revision"), it.int("edit_schema_version"), it.string("render_version"), LibraryEditSupport.valueOf(it.string("support")))
    }

    /**
     * Throws IllegalStateException if the migration points at a variant that no longer exists.
     */
    private fun defaultVariant(id: String) = checkNotNull(variant(id))

    @Synchronized
    fun saveVariant(id: String, expectedRevision: Long, paramsJson: String) = transaction {
        val current = checkNotNull(variant(id))
        check(current.revision == expectedRevision) { "STALE_VARIANT" }
        check(current.support == LibraryEditSupport.LEGACY) { "UNSUPPORTED_EDIT_READ_ONLY" }
        val json = JSONObject(paramsJson)
        check(support(json) == LibraryEditSupport.LEGACY) { "UNSUPPORTED_EDIT_READ_ONLY" }
        // The WHERE clause checks the revision again; for example, an expectedRevision of 3 writes
        // revision 4, and a concurrent change leaves zero rows updated, which fails as
        // STALE_VARIANT.
        val updated = db.update(
            "variants",
            values(
                "params_json" to CanonicalJson.encode(json),
                "revision" to expectedRevision + 1
            ),
            "variant_id=? AND revision=?",
            arrayOf(id, expectedRevision.toString())
        )
        check(updated == 1) { "STALE_VARIANT" }
        // Reloads the row so the caller gets the stored revision and canonical params.
        checkNotNull(variant(id))
    }

    @Synchronized
    fun virtualCopy(id: String, expectedRevision: Long) = transaction {
        val source = checkNotNull(variant(id))
        check(source.revision == expectedRevision)
        UUID.randomUUID().toString().also { copy ->
            db.insertOrThrow(
                "variants",
                null,
                values(
                    "variant_id" to copy,
                    "asset_id" to source.assetId,
                    "is_default" to 0,
                    "params_json" to source.paramsJson,
                    "revision" to 1L,
                    "edit_schema_version" to source.editSchemaVersion,
                    "render_version" to source.renderVersion,
                    "support" to source.support.name
                )
            )
        }.let { checkNotNull(variant(it)) }
    }

    @Synchronized
    fun relocate(assetId: String, source: SourceEvidence) = transaction {
        // Relocation accepts only verified evidence with positive dimensions; otherwise it throws
        // IllegalArgumentException before any reads.
        require(source.verified && source.width > 0 && source.height > 0) { "RELOCATION_UNVERIFIED" }
        db.rawQuery("SELECT * FROM assets WHERE asset_id=?", arrayOf(assetId)).use { asset ->
            check(asset.moveToFirst())
            // The new file must match the stored asset's hash, size, mime, dimensions and
            // orientation exactly, so only an identical file is accepted.
            check(
                asset.string("sha256") == source.sha256 &&
                    asset.long("byte_size") == source.size &&
                    asset.string("mime") == source.mime &&
                    asset.int("width") == source.width &&
                    asset.int("height") == source.height &&
                    asset.int("orientation") == source.orientation
            ) { "RELOCATION_MISMATCH" }
        }
        // Gives a named error for a key owned by another asset before insertLocation runs its own
        // unnamed check.
        check(
            scalarString("SELECT asset_id FROM locations WHERE source_key=?", arrayOf(source.sourceKey))
                .let { it == null || it == assetId }
        ) { "LOCATION_BELONGS_TO_OTHER_ASSET" }
        // Adds or replaces the location for this source key; locations already stored under other
        // keys are left in place.
        insertLocation(assetId, source)
    }

    private fun insertLocation(assetId: String, source: SourceEvidence) {
        // A source key may be rewritten only for the asset that already owns it; since source_key
        // is the primary key, CONFLICT_REPLACE below would otherwise move it silently.
        check(
            scalarString("SELECT asset_id FROM locations WHERE source_key=?", arrayOf(source.sourceKey))
                .let { it == null || it == assetId }
        )
        db.insertWithOnConflict(
            "locations",
            null,
            values(
                "source_key" to source.sourceKey,
                "asset_id" to assetId,
                "uri" to source.uri,
                "authority" to source.authority,
                "document_id" to source.documentId,
                "availability" to source.availability.name,
                "sha256" to source.sha256
            ),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun markAvailability(sourceKey: String, availability: SourceAvailability) {
        // Availability can only be lowered here; an AVAILABLE value is written only from
        // SourceEvidence through insertLocation. An unknown key updates no rows and does not fail.
        require(availability != SourceAvailability.AVAILABLE) { "RECHECK_SOURCE_BEFORE_RESTORING" }
        db.update(
            "locations",
            values("availability" to availability.name),
            "source_key=?",
            arrayOf(sourceKey)
        )
    }

    @Synchronized
    fun attempts(archiveId: String): List<MigrationRecord> = db.rawQuery(
        "SELECT * FROM migration_attempts WHERE archive_id=? ORDER BY legacy_key",
        arrayOf(archiveId)
    ).use { cursor ->
        buildList {
            // Rebuilds each attempt from its stored row; variant_id may be null for results that
            // never imported.
            while (cursor.moveToNext()) add(MigrationRecord(cursor.string("legacy_key"), MigrationState.valueOf(cursor.string("state")), cursor.string("payload_sha"), cursor.optional("variant_id")))
        }
    }

    /**
     * Returns null when the session does not exist; current_position may itself be null.
     */
    @Synchronized
    fun session(id: String): MigratedSession? {
        val position = db.rawQuery("SELECT current_position FROM sessions WHERE session_id=?", arrayOf(id)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            if (cursor.isNull(0)) null else cursor.getInt(0)
        }
        // Items come back in position order; keys that have not migrated carry a null variant.
        val keys = db.rawQuery("SELECT legacy_key,variant_id FROM session_items WHERE session_id=? ORDER BY position", arrayOf(id)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to if (cursor.isNull(1)) null else cursor.getString(1))
            }
        }
        return MigratedSession(id, position, keys)
    }

    @Synchronized
    fun counts() = Counts(
        count("assets"), count("locations"), count("variants"), count("migrations"), count("sessions")
    )

    @Synchronized
    fun migratedVariant(legacyKey: String): LibraryVariant? =
        migration(legacyKey)?.takeIf { it.state == MigrationState.MIGRATED }?.variantId?.let(::variant)

    /**
     * The table name is placed into the SQL text directly, so it must be one of the fixed names
     * passed by counts().
     */
    private fun count(table: String): Long = db.rawQuery("SELECT COUNT(*) FROM $table", null).use {
        it.moveToFirst()
        it.getLong(0)
    }

    private fun migration(key: String): MigrationRecord? = db.rawQuery(
        "SELECT * FROM migrations WHERE legacy_key=?",
        arrayOf(key)
    ).use {
        if (!it.moveToFirst()) null else MigrationRecord(key, MigrationState.valueOf(it.string("state")), it.string("payload_sha"), it.optional("variant_id"))
    }

    /**
     * Returns the first column of the first row, or null when there are no rows or the value is
     * NULL.
     */
    private fun scalarString(sql: String, args: Array<String>): String? = db.rawQuery(sql, args).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    /**
     * The transaction is marked successful only if the body returns normally; an exception skips
     * that step, so endTransaction rolls everything back and the exception still propagates.
     */
    private fun <T> transaction(body: () -> T): T {
        db.beginTransaction()
        return try {
            body().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    @Synchronized
    override fun close() = db.close()
}
