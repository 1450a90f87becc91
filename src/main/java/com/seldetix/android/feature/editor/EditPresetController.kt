/*
 * Keeps the preset catalog as Compose-observable state and routes every store call (load, save,
 * delete) through update, which ignores new calls while one is still pending. Each accepted call
 * runs the store on the IO dispatcher. On success it replaces items and unsupported from the
 * returned catalog, sets ready and bumps revision. On failure it sets a localized error and leaves
 * the earlier items as they were. The init block starts the first load, so the state fills in
 * asynchronously after construction.
 */
package com.seldetix.android.feature.editor

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.R
import com.seldetix.android.core.model.EditPreset
import com.seldetix.android.core.model.EditTemplate
import com.seldetix.android.data.local.EditPresetStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Holds the edit preset catalog state and runs one store operation at a time. */
class EditPresetController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    var items by mutableStateOf<List<EditPreset>>(emptyList())
        private set
    var unsupported by mutableStateOf(0)
        private set
    var ready by mutableStateOf(false)
        private set
    var pending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * Goes up once per successful catalog replacement, so observers can key on it to notice each
     * completed operation.
     */
    var revision by mutableStateOf(0)
        private set

    init {
        reload()
    }

    fun reload() = update { EditPresetStore.load(context) }

    /**
     * Runs through update, so a call made while another operation is pending is dropped without
     * notice.
     */
    fun save(name: String, template: EditTemplate, replaceId: String? = null) {
        update { EditPresetStore.save(context, name, template, replaceId) }
    }

    /**
     * Passes the preset's own id as replaceId and keeps its template, so only the name changes.
     */
    fun rename(preset: EditPreset, name: String) = save(name, preset.template, preset.id)

    fun delete(id: String) = update { EditPresetStore.delete(context, id) }

    /** The sheet's forms of save, rename and overwrite: false when another operation is running. */
    fun save(id: String?, name: String, template: EditTemplate): Boolean {
        // Checks pending here so the caller learns whether the request was accepted, since update
        // would drop it silently.
        if (pending) return false
        save(name, template, id)
        return true
    }

    /**
     * Gives false for an id not in items, because firstOrNull yields null and null == true is
     * false; it also gives false while busy.
     */
    fun save(id: String, name: String): Boolean = items.firstOrNull { it.id == id }?.let { save(id, name, it.template) } == true

    fun overwrite(id: String, template: EditTemplate): Boolean = items.firstOrNull { it.id == id }?.let { save(id, it.name, template) } == true

    fun clearStatus() {
        error = null
    }

    /**
     * Sets pending before launching and clears it in finally, so it stays set until the block
     * either finishes or fails.
     */
    private fun update(block: () -> EditPresetStore.Catalog) {
        if (pending) return
        pending = true
        error = null
        scope.launch {
            try {
                val catalog = withContext(Dispatchers.IO) { block() }
                items = catalog.presets
                unsupported = catalog.unsupported
                ready = true
                revision++
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                error = context.getString(R.string.edit_presets_storage_error)
            } finally {
                pending = false
            }
        }
    }
}
