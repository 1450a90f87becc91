/*
 * Holds the editable state of a light-table canvas as Compose snapshot state: viewport zoom and
 * pan, each photo's position, size, rotation and stacking order, the placed members, and the light
 * and unit toggles. Edits run between beginGesture and finishGesture, or inside edit, which
 * snapshot the whole layout into a Layout so a completed gesture becomes one undo step and bumps
 * editVersion. Snapping a dragged photo to a join records a WallJoinMotion, and position() blends
 * from the old spot to the target by joinFraction until finishJoin or interruptJoin settles it.
 * scene() folds the maps back into a LightTableScene, restore() loads one and clears history, and
 * Saver stores both the scene JSON and the separate maps as strings.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TableBox
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructor values seed zoom and the stored scene pan; the Saver passes its first three slots
 * here before restoring the rest.
 */
class FilmCanvasState(
    zoom: Float = 1f,
    x: Float = 0f,
    y: Float = 0f
) {
    private val zoomState = mutableFloatStateOf(zoom)
    var zoom: Float
        get() = zoomState.floatValue
        private set(value) { zoomState.floatValue = value }

    /**
     * Pan is stored divided by viewportFit so it stays in scene units; with viewportFit 2 a stored
     * (10, 0) reads back through pan as (20, 0).
     */
    private val scenePanState = mutableStateOf(Offset(x, y))
    private var scenePan: Offset
        get() = scenePanState.value
        set(value) { scenePanState.value = value }
    /**
     * viewportFit is not part of Layout, so undo and redo never change it, and changing it
     * rescales pan without touching scenePan.
     */
    private val viewportFitState = mutableFloatStateOf(1f)
    var viewportFit: Float
        get() = viewportFitState.floatValue
        set(value) { viewportFitState.floatValue = value }
    val pan: Offset get() = scenePan * viewportFit

    /**
     * zoomBy reads focus as the zoom centre and origin as the canvas origin it passes to
     * transform.
     */
    internal var focus = Offset.Zero
    internal var origin = Offset.Zero
    internal var exportViewport: TableBox? = null
    /**
     * Snapshot taken by the first beginGesture; while it is non-null, later beginGesture calls
     * keep the earlier snapshot.
     */
    private var gesture: Layout? = null
    internal var exportFade = 18f

    /**
     * Keyed by placement id; scene() prefers these values over the member's own x, y, size and
     * rotation.
     */
    val photoPositions = mutableStateMapOf<String, Offset>()
    /**
     * scene() sorts members by their index here, so the last id here comes last in the scene.
     */
    val photoOrder = mutableStateListOf<String>()
    val rotations = mutableStateMapOf<String, Float>()
    val photoSizes = mutableStateMapOf<String, Size>()
    private val membersState = mutableStateOf(emptyList<TablePlacement>())
    var members: List<TablePlacement>
        get() = membersState.value
        private set(value) { membersState.value = value }
    private val lightOnState = mutableStateOf(true)
    var lightOn: Boolean
        get() = lightOnState.value
        private set(value) { lightOnState.value = value }
    private val millimetersState = mutableStateOf(false)
    var millimeters: Boolean
        get() = millimetersState.value
        private set(value) { millimetersState.value = value }
    /**
     * Rises on every recorded edit, undo, redo and restore, so observers see a new value whenever
     * history moves.
     */
    private val editVersionState = mutableLongStateOf(0L)
    var editVersion: Long
        get() = editVersionState.longValue
        private set(value) { editVersionState.longValue = value }
    private val draggingKeyState = mutableStateOf<String?>(null)
    var draggingKey: String?
        get() = draggingKeyState.value
        private set(value) { draggingKeyState.value = value }
    private val joinPreviewState = mutableStateOf<WallJoin?>(null)
    var joinPreview: WallJoin?
        get() = joinPreviewState.value
        private set(value) { joinPreviewState.value = value }
    private val joinMotionState = mutableStateOf<WallJoinMotion?>(null)
    var joinMotion: WallJoinMotion?
        get() = joinMotionState.value
        private set(value) { joinMotionState.value = value }
    /**
     * 0 when a snap starts and 1 when settled; it is set from outside to drive the blend in
     * position().
     */
    private val joinFractionState = mutableFloatStateOf(1f)
    var joinFraction: Float
        get() = joinFractionState.floatValue
        set(value) { joinFractionState.floatValue = value }
    private val undo = mutableStateListOf<Layout>()
    private val redo = mutableStateListOf<Layout>()
    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    /**
     * Copies every map and list so later mutation of the live state cannot alter a stored
     * snapshot.
     */
    private fun layout() = Layout(zoom, scenePan, photoPositions.toMap(), photoSizes.toMap(), rotations.toMap(), photoOrder.toList(), members, lightOn, millimeters)

    /**
     * Stops any running join first so its motion cannot keep overriding the restored position;
     * collections are refilled in place because they are the observed state objects.
     */
    private fun apply(value: Layout) {
        interruptJoin()
        zoom = value.zoom
        scenePan = value.pan
        photoPositions.clear(); photoPositions.putAll(value.positions)
        photoSizes.clear(); photoSizes.putAll(value.sizes)
        rotations.clear(); rotations.putAll(value.rotations)
        photoOrder.clear(); photoOrder.addAll(value.order)
        members = value.members
        lightOn = value.light
        millimeters = value.millimeters
    }

    fun beginGesture() { if (gesture == null) { interruptJoin(); gesture = layout() } }
    fun finishGesture(cancelled: Boolean = false) {
        val before = gesture ?: return
        gesture = null
        if (cancelled) { apply(before); return }
        val after = layout()
        // Layout is a data class, so an unchanged layout leaves no undo entry and editVersion
        // stays put.
        if (before == after) return
        // Undo history keeps at most 50 layouts.
        undo.add(before); if (undo.size > 50) undo.removeAt(0)
        redo.clear(); editVersion++
    }
    /**
     * An exception in block rolls the layout back to the gesture snapshot before rethrowing, so a
     * failed capacity or size check leaves no partial change; if a gesture is already open, this
     * call joins it and its finishGesture closes it.
     */
    fun edit(block: () -> Unit) { beginGesture(); try { block(); finishGesture() } catch (error: Throwable) { finishGesture(true); throw error } }
    /**
     * The current layout goes on the opposite stack before the popped one is applied, so undo
     * followed by redo returns to the same layout.
     */
    fun undo() { if (canUndo) { redo.add(layout()); apply(undo.removeAt(undo.lastIndex)); editVersion++ } }
    fun redo() { if (canRedo) { undo.add(layout()); apply(redo.removeAt(redo.lastIndex)); editVersion++ } }
    /**
     * Panning by drag is not wrapped in a gesture here and so records nothing by itself.
     */
    fun move(delta: Offset) { scenePan += delta / viewportFit }
    fun reset() { edit { zoom = 1f; scenePan = Offset.Zero } }
    fun zoomBy(factor: Float) { edit { transform(focus, Offset.Zero, factor, origin) } }
    fun toggleLight() { edit { lightOn = !lightOn } }
    /**
     * Adds delta to the stored position, or to initial when the photo has none yet, and raises the
     * photo to the end of photoOrder; it opens no gesture itself.
     */
    fun movePhoto(key: String, initial: Offset, delta: Offset) {
        if (joinMotion != null) interruptJoin()
        photoPositions[key] = (photoPositions[key] ?: initial) + delta
        if (photoOrder.lastOrNull() != key) { photoOrder.remove(key); photoOrder.add(key) }
    }
    fun position(key: String, initial: Offset): Offset {
        val active = joinMotion?.takeIf { it.join.key == key }
        // From (0, 0) to a join target (100, 50) at joinFraction 0.25 this yields (25, 12.5).
        return active?.let { it.from + (it.join.position - it.from) * joinFraction }
            ?: photoPositions[key] ?: initial
    }
    fun interruptJoin() {
        val active = joinMotion
        // Freezes the in-between position into the map so the photo stays where it was seen when
        // the motion stops.
        if (active != null) photoPositions[active.join.key] = position(active.join.key, active.from)
        joinMotion = null
        joinFraction = 1f
    }
    fun beginDrag(key: String) { interruptJoin(); draggingKey = key; joinPreview = null }
    fun previewJoin(join: WallJoin?) { joinPreview = join }
    fun endDrag(snap: Boolean) {
        val join = joinPreview
        draggingKey = null; joinPreview = null
        // The target is written at once so layouts and saves hold the final spot, while position()
        // animates from the old one as joinFraction rises from 0.
        if (snap && join != null) { val from = photoPositions[join.key] ?: join.position; photoPositions[join.key] = join.position; joinFraction = 0f; joinMotion = WallJoinMotion(join, from) }
    }
    fun finishJoin() { joinFraction = 1f; joinMotion = null }
    // Zooms around the centroid so the point under it stays in place.
    fun transform(centroid: Offset, delta: Offset, factor: Float, origin: Offset) {
        val old = zoom
        // The ratio below uses the clamped zoom, so at zoom 6 with factor 2 the ratio is 1 and
        // only delta moves the pan.
        zoom = (old * factor).coerceIn(.35f, 6f)
        // With origin 0, pan 0, viewportFit 1, zoom 1 and factor 2 about centroid (100, 0), pan
        // becomes 100 - 100 * 2 = -100, keeping content x 100 at screen x 100.
        scenePan = (centroid - origin - (centroid - origin - pan) * (zoom / old) + delta) / viewportFit
    }
    fun rotate(key: String, degrees: Float) { edit { rotations[key] = degrees.coerceIn(-180f, 180f) } }
    // The three sheet edits open a gesture and leave it open; the sheet's finishGesture makes one undo step.
    fun updateRotation(key: String, degrees: Float) { beginGesture(); rotations[key] = degrees.coerceIn(-180f, 180f) }
    fun updateScale(key: String, scale: Float) {
        // Scale is relative to the member's own width and height, not the current size; an unknown
        // key returns after the gesture is already open.
        beginGesture(); val item = members.firstOrNull { it.id == key } ?: return
        photoSizes[key] = Size(item.width * scale, item.height * scale)
    }
    fun toggleFlip(key: String) { beginGesture(); members = members.map { if (it.id == key) it.copy(flipped = !it.flipped) else it } }
    fun layer(key: String, front: Boolean) {
        edit {
            // Removing first keeps each id once, then it goes to the end for front or to index 0
            // for back.
            photoOrder.remove(key)
            if (front) photoOrder.add(key) else photoOrder.add(0, key)
        }
    }

    fun duplicate(key: String) {
        edit {
            // first throws NoSuchElementException for an unknown key; the copy starts from
            // scene(), so it takes the current position, size and rotation offset by 20.
            val item = scene().items.first { it.id == key }
            // At 200 members the copy is refused and edit rolls the layout back.
            if (members.size >= 200) throw IllegalStateException("TABLE_CAPACITY")
            val id = UUID.randomUUID().toString()
            val copy = item.copy(id = id, x = item.x + 20f, y = item.y + 20f)
            members = members + copy
            photoPositions[id] = Offset(copy.x, copy.y); photoSizes[id] = Size(copy.width, copy.height)
            rotations[id] = copy.rotation; photoOrder.add(id)
        }
    }
    fun remove(key: String) {
        edit {
            members = members.filterNot { it.id == key }
            photoPositions.remove(key); photoSizes.remove(key); rotations.remove(key); photoOrder.remove(key)
        }
    }
    fun add(items: List<TablePlacement>) {
        edit {
            // With 195 members, adding 6 gives 201 and the whole batch is refused.
            if (members.size + items.size > 200) throw IllegalStateException("TABLE_CAPACITY")
            members = members + items
            items.forEach { item ->
                photoPositions[item.id] = Offset(item.x, item.y)
                photoSizes[item.id] = Size(item.width, item.height)
                rotations[item.id] = item.rotation
                photoOrder.add(item.id)
            }
        }
    }
    /**
     * Runs outside edit, so it adds no undo step and leaves editVersion unchanged.
     */
    fun replaceSources(sources: Map<String, TableSource>) {
        members = members.map { item -> sources[item.id]?.let { item.copy(source = it) } ?: item }
    }
    fun changeUnits(enabled: Boolean) { edit { millimeters = enabled } }
    fun width(key: String, width: Float) {
        edit {
            // Accepts widths from 1 to 10000; NaN and infinity fail the check.
            require(width.isFinite() && width in 1f..10000f)
            // getValue throws when the key has no stored size.
            val old = photoSizes.getValue(key)
            require(old.height * width / old.width <= 10000f)
            // Keeps the aspect ratio: 400 by 300 set to width 800 becomes 800 by 600; a resulting
            // height over 10000 is rejected above.
            photoSizes[key] = Size(width, old.height * width / old.width)
        }
    }

    /**
     * indexOf gives -1 for ids missing from photoOrder, so those members sort ahead of ordered
     * ones.
     */
    fun scene(): LightTableScene = LightTableScene(
        members.sortedBy { photoOrder.indexOf(it.id) }.map { item ->
            val position = photoPositions[item.id] ?: Offset(item.x, item.y)
            val size = photoSizes[item.id] ?: Size(item.width, item.height)
            item.copy(x = position.x, y = position.y, width = size.width, height = size.height,
                rotation = rotations[item.id] ?: item.rotation)
        },
        zoom, scenePan.x, scenePan.y, lightOn, millimeters
    ).validated()

    fun restore(scene: LightTableScene) {
        // The incoming scene goes through validated() before any state changes.
        scene.validated()
        apply(Layout(
            scene.zoom,
            Offset(scene.panX, scene.panY),
            scene.items.associate { it.id to Offset(it.x, it.y) },
            scene.items.associate { it.id to Size(it.width, it.height) },
            scene.items.associate { it.id to it.rotation },
            scene.items.map { it.id }, scene.items,
            scene.lightOn, scene.millimeters
        ))
        // A restored scene starts with empty undo and redo stacks and no open gesture.
        undo.clear(); redo.clear(); gesture = null; editVersion++
    }

    /**
     * Full snapshot used for undo, redo and cancelled gestures; every field takes part in
     * equality.
     */
    private data class Layout(
        val zoom: Float,
        val pan: Offset,
        val positions: Map<String, Offset>,
        val sizes: Map<String, Size>,
        val rotations: Map<String, Float>,
        val order: List<String>,
        val members: List<TablePlacement>,
        val light: Boolean,
        val millimeters: Boolean
    )
    companion object {
        // Slots: zoom, pan x, pan y, positions, order, scene JSON, rotations, sizes.
        val Saver = listSaver<FilmCanvasState, String>(
            save = { state -> listOf(
                state.zoom.toString(), state.scenePan.x.toString(), state.scenePan.y.toString(),
                JSONObject().also { json ->
                    state.photoPositions.forEach { (key, position) -> json.put(key, JSONArray(listOf(position.x, position.y))) }
                }.toString(),
                JSONArray(state.photoOrder.toList()).toString(),
                state.scene().toJson(),
                JSONObject().also { json -> state.rotations.forEach { (key, value) -> json.put(key, value) } }.toString(),
                JSONObject().also { json -> state.photoSizes.forEach { (key, value) -> json.put(key, JSONArray(listOf(value.width, value.height))) } }.toString()
            ) },
            restore = { values ->
                FilmCanvasState(values[0].toFloat(), values[1].toFloat(), values[2].toFloat()).also { state ->
                    val snapshot = values.getOrNull(5)?.let(LightTableScene.Companion::fromJson)
                    snapshot?.let(state::restore)
                    // Without a usable scene, rebuild from the separate slots.
                    if (snapshot == null || snapshot.items.isEmpty()) {
                        val positions = JSONObject(values[3])
                        positions.keys().forEach { key ->
                            val position = positions.getJSONArray(key)
                            // Coordinates are read as doubles and narrowed to Float.
                            state.photoPositions[key] = Offset(position.getDouble(0).toFloat(), position.getDouble(1).toFloat())
                        }
                        val order = JSONArray(values[4])
                        for (index in 0 until order.length()) state.photoOrder.add(order.getString(index))
                        // getOrNull lets a saved list with fewer slots still restore.
                        values.getOrNull(6)?.let { JSONObject(it) }?.let { json ->
                            json.keys().forEach { key -> state.rotations[key] = json.getDouble(key).toFloat() }
                        }
                        values.getOrNull(7)?.let { JSONObject(it) }?.let { json ->
                            json.keys().forEach { key ->
                                val size = json.getJSONArray(key)
                                state.photoSizes[key] = Size(size.getDouble(0).toFloat(), size.getDouble(1).toFloat())
                            }
                        }
                    }
                }
            }
        )
    }
}

/** Canvas viewport state, remembered and restored through [FilmCanvasState.Saver]. */
@Composable
internal fun rememberFilmCanvasState(): FilmCanvasState = rememberSaveable(saver = FilmCanvasState.Saver) { FilmCanvasState() }
