/*
 * Stores per-photo ratings, colour labels and album memberships in SQLite, and builds filter
 * clauses for library queries. Each instance method that writes runs through the private
 * transaction helper, which calls beforeCommit and then commits, so a failed check rolls back
 * everything that method wrote. save follows a read-compare-write pattern, where the caller's
 * expected state must equal the stored state before anything changes.
 */
package com.seldetix.android.data.library

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.seldetix.android.core.model.AlbumNames
import com.seldetix.android.core.model.PhotoAlbum
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.PhotoOrganization
import java.util.UUID

class PhotoOrganizationRepository(private val db: SQLiteDatabase) {
    // Runs inside every transaction right before it is marked successful.
    internal var beforeCommit: () -> Unit = {}

    companion object {
        /**
         * photo_marks keeps at most one row per asset, and album name uniqueness is enforced on
         * name_key rather than on the displayed name.
         */
        fun createSchema(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE photo_marks(asset_id TEXT PRIMARY KEY REFERENCES assets(asset_id),rating INTEGER NOT NULL CHECK(rating BETWEEN 0 AND 5),label TEXT NOT NULL CHECK(label IN ('none','red','yellow','green','blue','purple')),revision INTEGER NOT NULL CHECK(revision>0))")
            db.execSQL("CREATE INDEX marks_rating ON photo_marks(rating)")
            db.execSQL("CREATE INDEX marks_label ON photo_marks(label)")
            db.execSQL("CREATE TABLE albums(album_id TEXT PRIMARY KEY,name TEXT NOT NULL,name_key TEXT UNIQUE NOT NULL,created_at INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE album_members(album_id TEXT NOT NULL REFERENCES albums(album_id),asset_id TEXT NOT NULL REFERENCES assets(asset_id),PRIMARY KEY(album_id,asset_id))")
            db.execSQL("CREATE INDEX memberships_asset ON album_members(asset_id)")
        }

        /**
         * Returns a WHERE fragment and its bound string args for a query that aliases the asset
         * table as a and photo_marks as m; COALESCE makes assets without a marks row count as
         * rating 0 and label none. For example, albumId x with minimumRating 3 gives the EXISTS
         * clause AND the rating clause with args [x, 3], while an empty filter gives "" and no
         * args.
         */
        fun selection(filter: PhotoLibraryFilter): Pair<String, Array<String>> {
            val clauses = mutableListOf<String>()
            val args = mutableListOf<String>()
            filter.albumId?.let {
                clauses += "EXISTS(SELECT 1 FROM album_members member WHERE member.asset_id=a.asset_id AND member.album_id=?)"
                args += it
            }
            if (filter.minimumRating > 0) {
                // Args bind as text, so the CAST keeps the rating comparison numeric.
                clauses += "COALESCE(m.rating,0)>=CAST(? AS INTEGER)"
                args += filter.minimumRating.toString()
            }
            if (filter.unratedOnly) clauses += "COALESCE(m.rating,0)=0"
            filter.label?.let {
                clauses += "COALESCE(m.label,'none')=?"
                args += it.id
            }
            return (if (clauses.isEmpty()) "" else " WHERE " + clauses.joinToString(" AND ")) to args.toTypedArray()
        }
    }

    /**
     * The LEFT JOIN keeps empty albums, whose COUNT of null member ids is 0; order is by creation
     * time, with id breaking ties.
     */
    fun albums(): List<PhotoAlbum> = db.rawQuery(
        "SELECT a.album_id,a.name,COUNT(m.asset_id) FROM albums a LEFT JOIN album_members m USING(album_id) GROUP BY a.album_id ORDER BY a.created_at,a.album_id",
        null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(PhotoAlbum(cursor.getString(0), cursor.getString(1), cursor.getLong(2))) } }

    fun createAlbum(name: String): PhotoAlbum = transaction {
        val canonical = AlbumNames.normalize(name)
        val key = AlbumNames.key(canonical)
        ensureUniqueName(key)
        // Counts existing albums by loading them all; with 200 already stored, a new one fails
        // with ALBUM_LIMIT_REACHED, but only after the name check has passed.
        check(albums().size < 200) { "ALBUM_LIMIT_REACHED" }
        val id = UUID.randomUUID().toString()
        db.insertOrThrow("albums", null, ContentValues().apply {
            put("album_id", id)
            put("name", canonical)
            put("name_key", key)
            put("created_at", System.currentTimeMillis())
        })
        PhotoAlbum(id, canonical, 0)
    }

    fun renameAlbum(id: String, name: String) = transaction {
        val canonical = AlbumNames.normalize(name)
        ensureAlbum(id)
        // Passing id as except lets an album keep its own name_key; another album holding the key
        // throws ALBUM_NAME_EXISTS.
        ensureUniqueName(AlbumNames.key(canonical), id)
        db.execSQL("UPDATE albums SET name=?,name_key=? WHERE album_id=?", arrayOf(canonical, AlbumNames.key(canonical), id))
    }

    fun deleteAlbum(id: String): Int = transaction {
        ensureAlbum(id)
        // Memberships are deleted first because album_members references albums; the returned Int
        // is the albums delete count, which is 1 once ensureAlbum has passed.
        db.delete("album_members", "album_id=?", arrayOf(id))
        db.delete("albums", "album_id=?", arrayOf(id))
    }

    /**
     * Throws EDIT_MISSING for an unknown asset; without a photo_marks row, the result carries only
     * the memberships plus PhotoOrganization's defaults.
     */
    fun read(assetId: String): PhotoOrganization {
        ensureAsset(assetId)
        val memberships = db.rawQuery("SELECT album_id FROM album_members WHERE asset_id=?", arrayOf(assetId)).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        return db.rawQuery("SELECT rating,label,revision FROM photo_marks WHERE asset_id=?", arrayOf(assetId)).use { cursor ->
            if (cursor.moveToFirst()) PhotoOrganization(cursor.getInt(0), PhotoLabel.fromId(cursor.getString(1)), memberships, cursor.getLong(2))
            else PhotoOrganization(albums = memberships)
        }
    }

    fun save(assetId: String, expected: PhotoOrganization, updated: PhotoOrganization) = transaction {
        val current = read(assetId)
        // The whole stored state, revision and memberships included, must equal expected,
        // otherwise ORGANIZATION_CHANGED is thrown before any write.
        check(current == expected) { "ORGANIZATION_CHANGED" }
        updated.albums.forEach(::ensureAlbum)
        // An unchanged state writes nothing and keeps the revision; any change, including albums
        // alone, replaces the marks row with the revision one higher.
        if (current.rating != updated.rating || current.label != updated.label || current.albums != updated.albums) {
            db.insertWithOnConflict("photo_marks", null, ContentValues().apply {
                put("asset_id", assetId)
                put("rating", updated.rating)
                put("label", updated.label.id)
                put("revision", current.revision + 1L)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            (current.albums - updated.albums).forEach { db.delete("album_members", "album_id=? AND asset_id=?", arrayOf(it, assetId)) }
            (updated.albums - current.albums).forEach {
                // Set differences apply memberships: current {A,B} and updated {B,C} delete A,
                // insert C and leave B alone.
                db.insertOrThrow("album_members", null, ContentValues().apply {
                    put("album_id", it); put("asset_id", assetId)
                })
            }
        }
    }

    fun addToAlbum(assetIds: List<String>, albumId: String) = transaction {
        ensureAlbum(albumId)
        // distinct skips repeated ids; an unknown asset throws and undoes the whole batch, while
        // CONFLICT_IGNORE leaves existing memberships in place.
        assetIds.distinct().forEach { assetId ->
            ensureAsset(assetId)
            db.insertWithOnConflict("album_members", null, ContentValues().apply {
                put("album_id", albumId); put("asset_id", assetId)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    private fun ensureUniqueName(key: String, except: String? = null) =
        db.rawQuery("SELECT album_id FROM albums WHERE name_key=?", arrayOf(key)).use {
            // Only a row belonging to an album other than except counts as a clash.
            if (it.moveToFirst() && it.getString(0) != except) error("ALBUM_NAME_EXISTS")
        }

    private fun ensureAlbum(id: String) = db.rawQuery("SELECT 1 FROM albums WHERE album_id=?", arrayOf(id)).use {
        check(it.moveToFirst()) { "ALBUM_MISSING" }
    }

    private fun ensureAsset(id: String) = db.rawQuery("SELECT 1 FROM assets WHERE asset_id=?", arrayOf(id)).use {
        check(it.moveToFirst()) { "EDIT_MISSING" }
    }

    /**
     * If action or beforeCommit throws, setTransactionSuccessful is skipped, so endTransaction in
     * finally rolls back every write made by action.
     */
    private fun <T> transaction(action: () -> T): T {
        db.beginTransactionNonExclusive()
        try {
            return action().also { beforeCommit(); db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}
