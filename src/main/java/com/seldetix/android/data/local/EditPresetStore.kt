/*
 * Keeps named edit presets in one JSON file under filesDir, holding a version of 1 and a "presets"
 * array. load parses each entry and counts the ones that fail as unsupported instead of failing.
 * save and delete check their input against the loaded list, rewrite the raw array, then reload
 * it. Every public method is synchronized on the object, so each read-check-write sequence runs
 * whole within the process.
 */
package com.seldetix.android.data.local

import android.content.Context
import android.util.AtomicFile
import com.seldetix.android.core.model.EditPreset
import com.seldetix.android.core.model.EditTemplate
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object EditPresetStore {
    private const val FILE = "edit-presets.json"
    data class Catalog(val presets: List<EditPreset>, val unsupported: Int)

    @Synchronized fun load(context: Context): Catalog {
        val root = read(context); val array = root.getJSONArray("presets")
        /**
         * An entry that throws while parsing is dropped. For example, 5 entries with 2 unreadable
         * give 3 presets and unsupported = 2.
         */
        val parsed = (0 until array.length()).mapNotNull { runCatching { EditPreset.fromJson(array.getJSONObject(it)) }.getOrNull() }
        require(parsed.map { it.id }.distinct().size == parsed.size)
        /**
         * Names must be unique after nameKey mapping, not only as raw strings.
         */
        require(parsed.map { EditPreset.nameKey(it.name) }.distinct().size == parsed.size)
        return Catalog(parsed, array.length() - parsed.size)
    }
    @Synchronized fun save(context: Context, name: String, template: EditTemplate, replaceId: String? = null): Catalog {
        val normalized = EditPreset.normalizedName(name); val current = load(context).presets
        // A rename that keeps its own name passes, because the preset with replaceId is skipped.
        require(current.none { it.id != replaceId && EditPreset.nameKey(it.name) == EditPreset.nameKey(normalized) })
        if (replaceId != null) require(current.any { it.id == replaceId })
        val id = replaceId ?: UUID.randomUUID().toString()
        rewrite(context, replaceId, EditPreset(id, normalized, template)); return load(context)
    }
    @Synchronized fun delete(context: Context, id: String): Catalog {
        require(load(context).presets.any { it.id == id }); rewrite(context, id, null); return load(context)
    }
    private fun read(context: Context): JSONObject {
        val file = AtomicFile(File(context.filesDir, FILE))
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists())
            return JSONObject().put("version", 1).put("presets", JSONArray())
        val root = file.openRead().bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
        // The version is accepted as any number equal to 1, so both 1 and 1.0 pass.
        require(root.get("version") is Number && root.getDouble("version") == 1.0)
        // Throws if the presets array is missing or malformed
        root.getJSONArray("presets"); return root
    }
    private fun rewrite(context: Context, removeId: String?, insert: EditPreset?) {
        val root = read(context); val old = root.getJSONArray("presets"); val next = JSONArray()
        for (index in 0 until old.length()) {
            val item = old.get(index)
            // A non-object item makes the cast throw, which runCatching turns into null.
            val preset = runCatching { EditPreset.fromJson(item as JSONObject) }.getOrNull()
            // Unparseable items are copied back unchanged, so save and delete keep the entries
            // that load reports as unsupported.
            if (preset == null || preset.id != removeId) next.put(item)
        }
        // The new or replacing preset is appended, so editing a preset moves it to the end of the
        // list.
        insert?.let { next.put(it.toJson()) }
        root.put("presets", next); writeAtomicJson(File(context.filesDir, FILE), root.toString())
    }
}
