/*
 * Stores named clone versions of an asset's edit next to its single default edit, in a
 * virtual_edits table that createSchema builds. Writers take an EditVersion the caller read
 * earlier and re-read it inside a transaction through current. If it has changed, they fail with
 * EDIT_VERSION_CHANGED, so a stale copy cannot overwrite newer state. Deletion is soft, setting
 * deleted=1, and the version reads filter on that flag. create and delete report a checkpoint
 * before commit and again as COMMITTED once the transaction has ended.
 */
package com.seldetix.android.data.library

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.seldetix.android.core.model.AlbumNames
import com.seldetix.android.core.model.EditVersion
import java.util.UUID
import org.json.JSONObject

class EditVersionRepository(
    private val db: SQLiteDatabase,
    private val validate: (String) -> Unit,
) {
    /**
     * create and delete call this with CREATED or DELETED inside the transaction and with
     * COMMITTED after endTransaction; if the block throws, COMMITTED is never reached.
     */
    internal var checkpoint: (Checkpoint) -> Unit = {}
    enum class Checkpoint { CREATED, DELETED, COMMITTED }

    fun list(assetId: String): List<EditVersion> {
        // The default version comes from the edits row joined with assets and always heads the
        // result; without that row the call fails with EDIT_MISSING even if clones exist.
        val default = db.rawQuery(
            "SELECT e.variant_id,a.asset_id,a.uri,a.name,e.params,e.revision " +
                "FROM assets a JOIN edits e USING(asset_id) WHERE a.asset_id=?",
            arrayOf(assetId),
        ).use {
            if (!it.moveToFirst()) error("EDIT_MISSING")
            EditVersion(
                it.getString(0), it.getString(1), "", true,
                it.getString(2), it.getString(3), it.getString(4), it.getLong(5),
            )
        }

        // Live clones follow in creation order, with version_id breaking ties so rows with equal
        // timestamps keep a stable order.
        val clones = db.rawQuery(
            "SELECT v.version_id,v.asset_id,v.name,a.uri,a.name,v.params,v.revision " +
                "FROM virtual_edits v JOIN assets a USING(asset_id) WHERE v.asset_id=? AND v.deleted=0 " +
                "ORDER BY v.created_at,v.version_id",
            arrayOf(assetId),
        ).use { rows -> buildList { while (rows.moveToNext()) add(rows.copy()) } }
        return listOf(default) + clones
    }

    fun find(id: String): EditVersion = db.rawQuery(
        "SELECT v.version_id,v.asset_id,v.name,a.uri,a.name,v.params,v.revision " +
            "FROM virtual_edits v JOIN assets a USING(asset_id) " +
            "WHERE v.version_id=? AND v.deleted=0", arrayOf(id),
    ).use {
        if (!it.moveToFirst()) error("EDIT_VERSION_MISSING")
        it.copy()
    }

    /**
     * Unlike find, this query also sees soft-deleted rows, so it can tell a deleted version from
     * one that is absent, which raises EDIT_VERSION_MISSING.
     */
    fun deleted(id: String): Boolean = db.rawQuery(
        "SELECT deleted FROM virtual_edits WHERE version_id=?",
        arrayOf(id),
    ).use {
        if (!it.moveToFirst()) error("EDIT_VERSION_MISSING")
        it.getInt(0) == 1
    }

    fun create(expected: EditVersion, name: String): EditVersion {
        val created = transaction {
            val source = current(expected)
            validate(source.paramsJson)
            val safe = AlbumNames.normalize(name)
            // The list includes the default, so with 29 clones its size is 30 and the insert
            // proceeds, giving 30 clones; a 31st is refused.
            if (list(source.assetId).size > 30) error("EDIT_VERSION_LIMIT")
            ensureName(source.assetId, safe)
            val id = UUID.randomUUID().toString()
            db.insertOrThrow("virtual_edits", null, ContentValues().apply {
                put("version_id", id)
                put("asset_id", source.assetId)
                put("name", safe)
                put("name_key", AlbumNames.key(safe))
                put("params", source.paramsJson)
                put("revision", 1L)
                put("created_at", System.currentTimeMillis())
                put("deleted", 0)
            })
            checkpoint(Checkpoint.CREATED)
            // Reading back inside the same transaction sees the uncommitted row.
            find(id)
        }
        checkpoint(Checkpoint.COMMITTED)
        return created
    }

    fun rename(expected: EditVersion, name: String) = transaction {
        val source = current(expected)
        if (source.isDefault) error("DEFAULT_VERSION_PROTECTED")
        val safe = AlbumNames.normalize(name)
        // Passing the version's own id lets a rename keep its current name key without tripping
        // the duplicate check.
        ensureName(source.assetId, safe, source.id)
        // An unchanged name leaves revision alone, so copies of this version that callers already
        // hold stay current.
        if (safe != source.name) {
            db.execSQL(
                "UPDATE virtual_edits SET name=?,name_key=?,revision=revision+1 WHERE version_id=?",
                arrayOf(safe, AlbumNames.key(safe), source.id),
            )
        }
    }

    fun delete(expected: EditVersion, updateSession: (String) -> Unit) {
        transaction {
            val source = current(expected)
            if (source.isDefault) error("DEFAULT_VERSION_PROTECTED")
            db.execSQL(
                "UPDATE virtual_edits SET deleted=1,revision=revision+1 WHERE version_id=?",
                arrayOf(source.id),
            )
            // This runs inside the transaction, so an exception here rolls back the soft delete
            // and skips both checkpoints.
            updateSession(source.editUri.toString())
            checkpoint(Checkpoint.DELETED)
        }
        checkpoint(Checkpoint.COMMITTED)
    }

    fun save(id: String, json: String) {
        // Parsing first rejects malformed JSON before any lookup; the parsed object is discarded.
        // This write takes no expected version and runs outside a transaction.
        JSONObject(json)
        val current = find(id)
        validate(json)
        // Identical params skip the update, so revision only counts real changes.
        if (current.paramsJson == json) return
        db.execSQL(
            "UPDATE virtual_edits SET params=?,revision=revision+1 " +
                "WHERE version_id=? AND deleted=0",
            arrayOf(json, id),
        )
    }

    private fun current(expected: EditVersion): EditVersion {
        // The default is re-read through list, whose first entry is always the default; clones go
        // through find, which fails once the clone is deleted.
        val actual = if (expected.isDefault) list(expected.assetId).first() else find(expected.id)
        // Renames, deletes and saves all bump revision, so any of them since the caller's read
        // fails here.
        if (actual.id != expected.id || actual.assetId != expected.assetId ||
            actual.sourceUri != expected.sourceUri || actual.revision != expected.revision ||
            actual.paramsJson != expected.paramsJson
        ) error("EDIT_VERSION_CHANGED")
        return actual
    }

    private fun ensureName(assetId: String, name: String, except: String? = null) {
        db.rawQuery(
            "SELECT version_id FROM virtual_edits WHERE asset_id=? AND name_key=? AND deleted=0",
            arrayOf(assetId, AlbumNames.key(name)),
        ).use { if (it.moveToFirst() && it.getString(0) != except) error("EDIT_VERSION_NAME_EXISTS") }
    }

    private fun Cursor.copy() = EditVersion(
        getString(0), getString(1), getString(2), false,
        getString(3), getString(4), getString(5), getLong(6),
    )

    private fun <T> transaction(block: () -> T): T {
        db.beginTransactionNonExclusive()
        // setTransactionSuccessful runs only if block returns, so any throw makes endTransaction
        // roll back.
        return try { block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    companion object {
        fun createSchema(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE virtual_edits(version_id TEXT PRIMARY KEY,asset_id TEXT NOT NULL " +
                "REFERENCES assets(asset_id),name TEXT NOT NULL,name_key TEXT NOT NULL,params TEXT NOT NULL," +
                "revision INTEGER NOT NULL CHECK(revision>0),created_at INTEGER NOT NULL," +
                "deleted INTEGER NOT NULL CHECK(deleted IN (0,1)))")
            db.execSQL("CREATE INDEX virtual_asset ON virtual_edits(asset_id,deleted)")
            // Deleted rows are left out of uniqueness, so a deleted version's name can be reused.
            db.execSQL("CREATE UNIQUE INDEX virtual_names ON virtual_edits(asset_id,name_key) " +
                "WHERE deleted=0")
        }
    }
}
