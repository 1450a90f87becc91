/*
 * Runs the light table editor: a Compose-observable canvas, the project opened from storage, the
 * stored project list and bitmap caches for previews and details. Most user operations go through
 * action, which drops the call while another is pending, otherwise sets pending, clears error and
 * launches the block in the given scope. Disk work inside these blocks runs on Dispatchers.IO, and
 * the results are assigned back to state afterwards. Opening or closing a table increments visit
 * and cancels every job in jobs, and each preview or detail load captures visit when it starts.
 */
package com.seldetix.android.feature.lighttable

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.seldetix.android.R
import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableProjectSummary
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.cache.LightTablePreviews
import com.seldetix.android.data.library.LightTableProjectStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Hält Arbeitsfläche, Projekte, Vorschauen und Hintergrundarbeit des Leuchttischs.
 */
class LightTableProjectsController(
    internal val context: Context,
    private val scope: CoroutineScope,
) {
    val canvas = FilmCanvasState()
    var current by mutableStateOf<LightTableProject?>(null)
        private set
    var projects by mutableStateOf<List<TableProjectSummary>>(emptyList())
        private set

    /**
     * False whenever no project is open, so a canvas that was never saved is not reported as
     * dirty.
     */
    val dirty: Boolean get() = current?.let { canvas.scene() != it.scene } ?: false
    var pending by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var message by mutableStateOf<String?>(null)
        private set
    var manager by mutableStateOf(false)
    var previews by mutableStateOf<Map<String, Bitmap>>(emptyMap())
        internal set
    var details by mutableStateOf<Map<String, Bitmap>>(emptyMap())
        internal set
    var sources by mutableStateOf<Map<String, TableSource>>(emptyMap())
        private set
    var sourceErrors by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var generation by mutableLongStateOf(0)
        private set
    /**
     * Epoch counter incremented only by open and close, and read by requestPreview and
     * requestDetail at launch.
     */
    internal var visit = 0L
    internal val reads = Semaphore(2)
    /**
     * Previews use their plain key and details use "detail:" plus the key, so both kinds of load
     * for one image can run side by side.
     */
    internal val jobs = mutableMapOf<String, Job>()
    /**
     * Preview keys of items currently on screen; trim never evicts these.
     */
    private var visible = emptySet<String>()

    /**
     * Each access builds a new LightTablePreviews over cacheDir/lighttable-previews; store()
     * likewise builds a new store under filesDir on each call.
     */
    internal val previewStore get() = LightTablePreviews(File(context.cacheDir,"lighttable-previews"))
    internal fun store() = LightTableProjectStore(File(context.filesDir,"lighttable-projects"))

    fun dismissError() { error = null }

    /**
     * Verwirft ungespeicherte Tischänderungen. Ohne laufende Aktion stellt der
     * Canvas den gespeicherten Tisch wieder her.
     */
    fun discardChanges() {
        // While an action is pending the call does nothing, so it cannot overwrite the canvas in
        // the middle of an action.
        if (!pending) current?.let { canvas.restore(it.scene) }
    }

    fun showProjects(){ manager = true; refresh() }
    /**
     * Goes through action, so it is dropped while another action runs, although showProjects has
     * already set manager.
     */
    fun refresh() = action { projects = withContext(Dispatchers.IO){ RefreshProjectList(this@LightTableProjectsController).invoke() } }

    fun open(summary: TableProjectSummary) = action {
        val opened = withContext(Dispatchers.IO){
            OpenProjectRead(this@LightTableProjectsController, summary).invoke()
        }
        // Increments visit and cancels loads before clearing the caches, so bitmaps from the
        // previous table are dropped before the new one becomes current.
        visit++; jobs.values.forEach(Job::cancel); jobs.clear();previews=emptyMap(); details=emptyMap(); current=opened
        canvas.restore(opened.scene); manager=false
        // Only open increments generation; create, save and close leave it unchanged.
        generation++
        resolveSources(opened.scene.items)
    }

    fun close() {
        // Unlike open, close also clears sources, sourceErrors and message, but it leaves the
        // canvas and the project list as they are.
        if (pending) return
        visit++; jobs.values.forEach(Job::cancel); jobs.clear()
        current=null; previews=emptyMap(); details=emptyMap(); sources=emptyMap(); sourceErrors=emptyMap(); message=null
    }

    fun captureDraft(
        photos: List<ViewingPhoto>,
        draft: FilmCanvasState,
    ): LightTableScene {
        // Each placement takes its position from draft.photoPositions when present, otherwise from
        // the layout's top-left corner, and gets a fresh random UUID.
        val layout = photoWallLayout(photos, draft)
        val items = layout.map { placed ->
            val photo = photos[placed.index]
            val meters = draft.photoPositions[photo.key] ?: placed.bounds.topLeft
            TablePlacement(
                UUID.randomUUID().toString(),
                TableSource(
                    photo.key,
                    photo.name,
                    pixelWidth = photo.sourceWidth,
                    pixelHeight = photo.sourceHeight,
                    format = photo.sourceFormat,
                    appearance = photo.appearance,
                ),
                width = placed.bounds.width,
                height = placed.bounds.height,
                x = meters.x, y = meters.y, rotation = placed.rotation,
            )
        }
        // Pan is divided by viewportFit, e.g. pan.x 300 with fit 1.5 is stored as 200.
        return LightTableScene(
            items, draft.zoom, draft.pan.x/draft.viewportFit, draft.pan.y/draft.viewportFit,
            draft.lightOn, draft.millimeters,
        )
    }

    fun create(
        name: String,
        photos: List<ViewingPhoto>,
        draft: FilmCanvasState,
        onDone: () -> Unit = {},
    ) = save(null,name,captureDraft(photos,draft),photos.associateBy { it.key },onDone){
        // A fresh project starts with empty source maps; sources are not resolved here.
        current=it; canvas.restore(it.scene); manager=false; sources=emptyMap(); sourceErrors=emptyMap()
    }

    fun saveCurrent(
        available: List<ViewingPhoto>,
        name: String? = null,
        onDone: () -> Unit = {},
    ) {
        val project = current ?: return
        // Passing the open project as expected lets save read back its stored copy before writing.
        save(
            project,
            name ?: project.name,
            canvas.scene(),
            available.associateBy { it.key },
            onDone,
        ) { current = it }
    }

    /**
     * With no expected project the current canvas is stored as a new table, which then becomes
     * current.
     */
    fun saveAs(name: String, available: List<ViewingPhoto>, onDone: () -> Unit) = save(
        null, name, canvas.scene(), available.associateBy { it.key }, onDone,
    ) { current = it }

    private fun save(
        expected: LightTableProject?,
        name: String,
        scene: LightTableScene,
        available: Map<String, ViewingPhoto>,
        onDone: () -> Unit,
        onStored: (LightTableProject) -> Unit,
    ) = action(onDone) {
        val saved = withContext(Dispatchers.IO) {
            // The summary is rebuilt from the in-memory project's id, name, revision and
            // updatedAt, and the project read back is handed to the saver as old.
            val old = expected?.let{item -> readExpectedProject(TableProjectSummary(item.id,item.name,item.revision,item.updatedAt))}
            LightTableSnapshotSaver(scene,this@LightTableProjectsController,available,old,name).save()
        }
        // Canvas sources are updated by placement id from the saved scene.
        canvas.replaceSources(saved.scene.items.associate { it.id to it.source })
        onStored(saved)
        message = context.getString(R.string.table_saved)
        // The list reload runs after current and message are already set.
        projects = withContext(Dispatchers.IO) { listProjects() }
    }

    fun rename(summary: TableProjectSummary, name: String, onDone: () -> Unit) = action(onDone) {
        val renamed = withContext(Dispatchers.IO) { RenameSave(this@LightTableProjectsController, summary, name).invoke() }
        if (current?.id == renamed.id) current = renamed
        projects = withContext(Dispatchers.IO) { RenameProjectList(this@LightTableProjectsController).invoke() }
    }

    fun delete(summary: TableProjectSummary, onDone: () -> Unit) = action(onDone) {
        // error() throws before any disk work, so the open table cannot be deleted.
        if (current?.id == summary.id) error("TABLE_IN_USE")
        withContext(Dispatchers.IO) { DeleteProjectCheck(this@LightTableProjectsController, summary).invoke() }
        projects = withContext(Dispatchers.IO) { DeleteProjectList(this@LightTableProjectsController).invoke() }
    }

    fun add(photos: List<ViewingPhoto>) = action {
        val scene = canvas.scene()
        // E.g. 190 items plus 11 photos is 201, which throws TABLE_CAPACITY.
        if (scene.items.size + photos.size > 200) error("TABLE_CAPACITY")
        val addition = withContext(Dispatchers.IO) {
            placePhotos(photos,scene)
        }
        canvas.add(addition)
        // Sources are re-resolved for the whole scene, not only for the added items.
        resolveSources(canvas.scene().items)
    }

    /** Fügt die ausgewählten Dateien direkt einem Tisch hinzu. */
    fun addUrisToProject(
        summary: TableProjectSummary,
        uris: List<Uri>,
        onDone: () -> Unit = {},
    ) = action(onDone) {
        val project = withContext(Dispatchers.IO){ readExpectedProject(summary) }
        val additions = withContext(Dispatchers.IO){ placeUris(uris,project) }
        val saved = withContext(Dispatchers.IO){ AddUrisToProjectSaved(this@LightTableProjectsController,project,additions).invoke() }
        // Only when the edited table is open is the canvas replaced, which discards its unsaved
        // canvas changes.
        if (current?.id == saved.id) {
            current = saved
            canvas.restore(saved.scene)
            resolveSources(saved.scene.items)
        }
        projects = withContext(Dispatchers.IO){ loadProjectSummaries() }
    }

    private suspend fun resolveSources(list: List<TablePlacement>) {
        val resolved = withContext(Dispatchers.IO) { resolveSourceResults(list) }
        // sources is keyed by uri and holds only successful results; sourceErrors below is keyed
        // by placement id.
        sources = resolved.mapNotNull { (uri, result) -> result.getOrNull()?.let { uri to it } }.toMap()
        sourceErrors = list.mapNotNull { placement ->
            val source = resolved[placement.source.uri]?.getOrNull()
            // Eine fehlende oder veraltete Quelle erklärt ihren tatsächlichen Zustand.
            val text = when {
                source == null -> R.string.table_source_missing
                // A source that resolves but whose editRevision differs from the saved one is
                // flagged as stale instead of missing.
                source.editRevision != placement.source.editRevision -> R.string.table_preview_stale
                else -> null
            }
            text?.let { placement.id to context.getString(it) }
        }.toMap()
    }

    fun visibleItems(ids: List<String>) {
        // Items whose source has no preview add nothing to the visible set.
        visible = canvas.members
            .filter { it.id in ids }
            .mapNotNull { it.source.preview }
            .toSet()
        // Copying into a LinkedHashMap keeps the current order, and assigning the trimmed map as a
        // new value updates observers.
        previews = trim(LinkedHashMap(previews))
    }

    /** Begrenzt den Vorschau-Cache auf 16 Einträge und entfernt dabei nie sichtbare Vorschauen. */
    internal fun trim(next: LinkedHashMap<String, Bitmap>): Map<String, Bitmap> {
        while (next.size > 16) {
            // Evicts the first non-visible key in insertion order; if every remaining key is
            // visible, the map stays above 16. E.g. with 18 entries whose first two are visible,
            // the third and fourth are removed.
            val oldest = next.keys.firstOrNull { it !in visible } ?: break
            if (next.remove(oldest) == null) break
        }
        return next
    }

    fun requestPreview(key: String) {
        // A finished or cancelled job leaves its entry in jobs, and a new request replaces it.
        if (key in previews || (jobs[key]?.isActive == true)) return
        val epoch = visit
        jobs[key] = scope.launch { loadPreview(epoch, key) }
    }

    /**
     * Dekodiert das Detailbild erst auf Anfrage; ein laufender Auftrag wird
     * nicht doppelt gestartet.
     */
    fun requestDetail(key: String) {
        val jobKey = "detail:$key"
        if (key in details || jobs[jobKey]?.isActive == true) return
        val epoch = visit
        jobs[jobKey] = scope.launch { loadDetail(epoch, key, jobKey) }
    }

    /**
     * onOpen runs only if the resolver returned a uri; if the action is dropped while pending, it
     * never runs.
     */
    fun editItem(key: String, onOpen: (Uri) -> Unit) {
        var ready: Uri? = null
        action(onDone = { ready?.let(onOpen) }) {
            // first throws inside the action when no canvas member has this id.
            val item = canvas.members.first { it.id == key }
            ready = withContext(Dispatchers.IO) { EditItemResolver(this@LightTableProjectsController, item.source).invoke() }
        }
    }

    private fun action(onDone: () -> Unit = {}, block: suspend () -> Unit) {
        if (pending) return
        // Each action that starts clears the previous error.
        pending = true; error = null
        scope.launch { runAction(block, onDone) }
    }
}
