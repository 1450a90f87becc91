/*
 * Commits a batch of keyed JSON parameter files so that an interrupted run can be finished later.
 * commit first calls recover to finish any leftover journal, then writes every entry into one
 * atomically replaced journal and replays it. recover writes each entry to its own "<key>.json"
 * file, then deletes the journal. The checkpoint callback receives 0 once the journal is on disk,
 * then 1 to n as each entry file lands.
 */
package com.seldetix.android.data.local

import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash-safe commit for a multi-item edit batch. The journal is written atomically and
 * replayed by [recover], which writes every staged entry and then deletes the journal.
 */
class EditBatchJournal(
    private val directory: File,
    private val checkpoint: (Int) -> Unit = {},
) {
    // A fresh AtomicFile is built on each access, so all pending state lives on disk, not in this
    // object.
    private val journal get() = AtomicFile(File(directory, "pending-edit-batch.json"))
    fun recover() {
        // A leftover ".bak" sibling also counts as a pending journal, since openRead can fall back
        // to it.
        if (!journal.baseFile.exists() && !File(journal.baseFile.path + ".bak").exists()) return
        val root = journal.openRead().bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        require(root.getInt("version") == 1)
        val entries = root.getJSONArray("entries")
        val staged = buildList { repeat(entries.length()) {
            val entry = entries.getJSONObject(it); val key = entry.getString("key")
            // Keys are "media-" plus a positive number with no leading zero, or "uri-" plus 16
            // lowercase hex digits, so every target file stays inside directory.
            require(key.matches(Regex("(?:media-[1-9][0-9]*|uri-[0-9a-f]{16})")))
            add(key to entry.getJSONObject("params").toString()) } }
        // Duplicate keys are rejected before any file is written, so a bad journal writes nothing.
        require(staged.map { it.first }.distinct().size == staged.size)
        staged.forEachIndexed { i, (key, json) -> writeAtomicJson(File(directory, "$key.json"), json); checkpoint(i + 1) }
        // The journal is deleted only after every entry is written, so a failure leaves it for the
        // next recover.
        journal.delete()
    }
    fun commit(entries: Map<String, String>) {
        recover(); if (entries.isEmpty()) return; check(directory.isDirectory || directory.mkdirs())
        val root = JSONObject().put("version", 1); val array = JSONArray()
        entries.forEach { (key, raw) ->
            require(key.matches(Regex("(?:media-[1-9][0-9]*|uri-[0-9a-f]{16})")))
            // JSONObject(raw) throws on invalid JSON before the journal exists.
            array.put(JSONObject().put("key", key).put("params", JSONObject(raw))) }
        root.put("entries", array)
        writeAtomicJson(journal.baseFile, root.toString()); checkpoint(0); recover()
    }
}

fun writeAtomicJson(file: File, json: String) {
    val directory = file.parentFile; check(directory != null && (directory.isDirectory || directory.mkdirs()))
    val atomic = AtomicFile(file); val out = atomic.startWrite()
    try { out.write(json.toByteArray(Charsets.UTF_8)); atomic.finishWrite(out) }
    catch (e: Throwable) { atomic.failWrite(out); throw e }
}
