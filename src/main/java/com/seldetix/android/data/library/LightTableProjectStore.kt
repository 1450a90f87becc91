/*
 * Keeps light-table projects as JSON payloads in their own SQLite database file inside the given
 * directory, creating the schema on first open. save and delete take the project the caller last
 * read and re-read it within a transaction. They also guard the SQL write by revision and fail
 * with TABLE_CHANGED when another writer got in first. Names are normalized and keyed through
 * AlbumNames, and each name key may belong to one project only.
 */
package com.seldetix.android.data.library

import android.content.ContentValues
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.seldetix.android.core.model.AlbumNames
import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TableProjectSummary
import java.io.Closeable
import java.io.File
import java.util.UUID

internal class LightTableProjectStore(directory: File) : Closeable {
    private val db: SQLiteDatabase

    init {
        // This fails with IllegalStateException if the directory is missing and cannot be created.
        check(directory.isDirectory || directory.mkdirs())
        db = SQLiteDatabase.openDatabase(
            File(directory, "lighttable.db").path,
            null,
            SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY or
                SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
            DatabaseErrorHandler { Log.e("LightTable", "Damaged project database retained") },
        )
        try {
            // Version 0 means a new file; any version above 1 is refused with
            // TABLE_FUTURE_VERSION.
            require(db.version in 0..1) { "TABLE_FUTURE_VERSION" }
            if (db.version == 0) {
                // Creating the table and setting version 1 commit together, so a failure cannot
                // leave a table without its version.
                transaction {
                    db.execSQL("CREATE TABLE projects(id TEXT PRIMARY KEY,name TEXT NOT NULL," +
                        "name_key TEXT NOT NULL UNIQUE,revision INTEGER NOT NULL CHECK(revision>0)," +
                        "updated_at INTEGER NOT NULL,payload TEXT NOT NULL)")
                    db.version = 1
                }
            }
        } catch (failure: Throwable) {
            // Closing before rethrowing keeps the opened handle from leaking when construction
            // fails.
            db.close()
            throw failure
        }
    }

    /**
     * The most recently updated project comes first, with id breaking ties.
     */
    fun list(): List<TableProjectSummary> = db.rawQuery(
        "SELECT id,name,revision,updated_at FROM projects ORDER BY updated_at DESC,id", null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(TableProjectSummary(
                cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
            ))
        }
    }

    fun read(id: String): LightTableProject = db.rawQuery(
        "SELECT name,revision,payload FROM projects WHERE id=?", arrayOf(id),
    ).use {
        if (!it.moveToFirst()) error("TABLE_MISSING")
        LightTableProject(id, it.getString(0), it.getLong(1), LightTableScene.fromJson(it.getString(2)))
    }

    fun save(expected: LightTableProject?, name: String, scene: LightTableScene): LightTableProject {
        val safe = AlbumNames.normalize(name)
        val payload = scene.toJson()
        // The limit counts the UTF-16 characters of the JSON, 2,097,152 of them, and is checked
        // before the transaction opens.
        require(payload.length <= 2_097_152) { "TABLE_CAPACITY" }
        return transaction {
            // A new project is refused once 100 exist; an update needs the stored row to equal
            // expected, so edits made since the caller's read are rejected.
            if (expected == null) check(list().size < 100) { "TABLE_CAPACITY" }
            else check(read(expected.id) == expected) { "TABLE_CHANGED" }
            val id = expected?.id ?: UUID.randomUUID().toString()
            // The key may only be held by this project; the UNIQUE constraint on name_key also
            // enforces this.
            db.rawQuery(
                "SELECT id FROM projects WHERE name_key=?", arrayOf(AlbumNames.key(safe)),
            ).use { if (it.moveToFirst() && it.getString(0) != id) error("TABLE_NAME_EXISTS") }
            val nextRevision = (expected?.revision ?: 0L) + 1
            // An unchanged name and scene return expected without a write, a revision bump or
            // WRITTEN, though COMMITTED still fires.
            if (expected?.name == safe && expected.scene == scene) return@transaction expected
            val values = ContentValues().apply {
                put("id", id); put("name", safe); put("name_key", AlbumNames.key(safe))
                put("revision", nextRevision); put("updated_at", System.currentTimeMillis())
                put("payload", payload)
            }
            if (expected == null) db.insertOrThrow("projects", null, values)
            else check(
                db.update("projects", values, "id=? AND revision=?", arrayOf(id,
                    expected.revision.toString())) == 1,
            ) { "TABLE_CHANGED" }
            checkpoint(Checkpoint.WRITTEN)
            LightTableProject(id, safe, nextRevision, scene)
        }.also { checkpoint(Checkpoint.COMMITTED) }
    }

    fun delete(expected: LightTableProject) {
        transaction {
            check(read(expected.id) == expected) { "TABLE_CHANGED" }
            // check without a message raises IllegalStateException if the guarded delete matched
            // no row.
            check(db.delete("projects", "id=? AND revision=?",
                arrayOf(expected.id, expected.revision.toString())) == 1)
            checkpoint(Checkpoint.WRITTEN)
        }
        checkpoint(Checkpoint.COMMITTED)
    }

    /**
     * WRITTEN fires inside the transaction after a write and COMMITTED after it ends.
     */
    internal var checkpoint:
        (Checkpoint) -> Unit = {}

    enum class Checkpoint { WRITTEN, COMMITTED }

    private fun <T> transaction(block: () -> T): T {
        db.beginTransactionNonExclusive()
        return try { block().also { db.setTransactionSuccessful() } }
        finally { db.endTransaction() }
    }

    override fun close() = db.close()
}
