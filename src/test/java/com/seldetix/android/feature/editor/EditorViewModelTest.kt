/*
 * Runs the editor's jobs through a real EditorViewModel made by the AndroidViewModel factory:
 * importing and rendering, switching photos, grade edits, undo and redo, saving edits and the
 * workbench to EditStore, thumbnails and the test image. Each test drives the main looper by hand
 * until the model reports the expected state. The second half checks the rules those jobs rely on.
 * Edits made with no looper time between them merge into one undo step, the history keeps a
 * bounded number of entries, a curve drag is saved only when it finishes, and undo history stays
 * with its photo.
 */
package com.seldetix.android.feature.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.color.ChannelMixer
import com.seldetix.android.core.color.ColorWheels
import com.seldetix.android.core.color.CurveChannel
import com.seldetix.android.core.color.HslBand
import com.seldetix.android.core.color.HslColor
import com.seldetix.android.core.color.MixerChannel
import com.seldetix.android.core.color.MixerRow
import com.seldetix.android.core.color.ToneCurve
import com.seldetix.android.core.color.ToneCurves
import com.seldetix.android.core.color.WheelAdjustment
import com.seldetix.android.core.color.WheelZone
import com.seldetix.android.data.local.EditStore
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The editor's jobs through the view model, on the native stand-in engine. */
@RunWith(RobolectricTestRunner::class)
class EditorViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each model's store is kept here so clear() can clear every model made during the test.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * Lazy, so a JPEG is written only in tests that use it. a has a red left half and b a blue
     * one.
     */
    private val a by lazy { jpeg("a.jpg", Color.RED) }
    private val b by lazy { jpeg("b.jpg", Color.BLUE) }

    /** A view model made the way the activity's viewModels() makes it, cleared after the test. */
    private fun newModel(): EditorViewModel {
        val store = ViewModelStore().also { stores += it }
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[EditorViewModel::class.java]
        waitFor("engine", vm) { vm.engine != null && !vm.busy }
        return vm
    }

    @After
    fun clear() {
        stores.forEach(ViewModelStore::clear)
        // Running the looper after clearing lets work posted by the cleared models finish before
        // EditStore is closed.
        shadowOf(Looper.getMainLooper()).idle()
        EditStore.closeForTests(app)
    }

    /** Runs the main looper in small steps (the render and grade loops use delay) until [done]. */
    private fun waitFor(what: String, vm: EditorViewModel, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // idleFor advances the looper's clock by 20 ms, which lets the view model's
            // delay-based loops move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // The failure message carries the model's error and log, so a stall shows what the
            // model saw.
            if (System.currentTimeMillis() > end) fail("timed out: $what; error=${vm.errorMessage} log=${vm.log}")
            Thread.sleep(5)
        }
    }

    /** Preview shown, histogram filled, and no load, render, grade or smart develop running. */
    private fun settle(vm: EditorViewModel) = waitFor("settled preview", vm) {
        vm.hasPhoto && vm.rendered != null && vm.histogram != null && !vm.busy &&
            !vm.smartImportRunning && !vm.previewWorkRunning
    }

    private fun jpeg(name: String, color: Int): Uri {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // The left half is the solid colour. The right half is a gradient whose red reaches 252
        // and whose green reaches 235.
        for (y in 0 until 48) for (x in 0 until 64) bitmap.setPixel(x, y, if (x < 32) color else Color.rgb(x * 4, y * 5, 90))
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    private fun Bitmap.checksum(): Long {
        val pixels = IntArray(width * height)
        getPixels(pixels, 0, width, 0, 0, width, height)
        // The running hash wraps on overflow. It is only ever compared for equality between
        // frames.
        return pixels.fold(17L) { sum, p -> sum * 31 + p }
    }

    private fun opened(vararg uris: Uri): EditorViewModel = newModel().also { vm ->
        vm.importPhotos(uris.toList())
        settle(vm)
        assertNull(vm.errorMessage)
    }

    /** Waits until the shown preview differs from [before], then for the grade to finish. */
    private fun awaitNewPixels(what: String, vm: EditorViewModel, before: Long): Long {
        // A changed frame alone is not enough, because a grade still running could replace it
        // again. The wait also requires the preview work to have stopped.
        waitFor(what, vm) { vm.rendered?.checksum() != before && !vm.previewWorkRunning }
        return vm.rendered!!.checksum()
    }

    private fun edit(vm: EditorViewModel, change: () -> Unit) {
        change()
        vm.scheduleGrade()
        waitFor("grade", vm) { !vm.previewWorkRunning }
    }

    @Test
    fun engineStartsAtConstruction() {
        val vm = newModel()
        assertNull(vm.errorMessage)
        assertFalse(vm.hasPhoto)
    }

    @Test
    fun importedPhotosOpenAndRender() {
        val vm = opened(a, b)
        assertEquals(listOf(a, b), vm.photos)
        assertEquals(a, vm.currentUri)
        assertEquals(64 to 48, vm.rendered!!.width to vm.rendered!!.height)
        // Every channel of the histogram must count some pixels.
        vm.histogram!!.let { assertTrue(listOf(it.r, it.g, it.b).all { channel -> channel.sum() > 0 }) }
    }

    @Test
    fun switchingPhotosShowsTheOther() {
        val vm = opened(a, b)
        val first = vm.rendered!!.checksum()
        vm.nextPhoto()
        waitFor("second photo", vm) { vm.currentUri == b }
        settle(vm)
        assertEquals(1, vm.currentIndex)
        // The left half of a is red and of b blue.
        val left = vm.rendered!!.getPixel(8, 24)
        assertTrue(Color.blue(left) > Color.red(left))
        assertNotEquals(first, vm.rendered!!.checksum())
        vm.previousPhoto()
        waitFor("first photo again", vm) { vm.currentUri == a }
        settle(vm)
        // Going back must give the same checksum as before, so rendering the same photo with the
        // same params must be repeatable down to the pixel.
        assertEquals(first, vm.rendered!!.checksum())
    }

    @Test
    fun gradeEditsChangeThePreview() {
        val vm = opened(a)
        var shown = vm.rendered!!.checksum()
        // Each edit is compared with the frame left by the one before, so every tool must change
        // the pixels on its own.
        fun regrades(what: String, change: () -> Unit) {
            change()
            shown = awaitNewPixels(what, vm, shown)
        }
        regrades("tone") { vm.params.contrast = 40f; vm.scheduleGrade() }
        regrades("white balance") { vm.params.temperature = 40f; vm.scheduleGrade() }
        regrades("curves") {
            vm.beginCurveEdit()
            vm.changeCurves(ToneCurves.IDENTITY.with(CurveChannel.RGB, ToneCurve.IDENTITY.add(0.5f, 0.75f)))
            vm.finishCurveEdit()
        }
        regrades("colours") {
            vm.beginColorEdit()
            // Sets every HSL colour's band to saturation -80, starting from the photo's current
            // adjustments.
            vm.changeColors(HslColor.entries.fold(vm.params.colorAdjustments) { c, h -> c.with(h, HslBand(saturation = -80f)) })
            vm.finishColorEdit()
        }
        regrades("mixer") {
            vm.beginMixerEdit()
            vm.changeMixer(ChannelMixer().with(MixerChannel.RED, MixerRow(green = 60f)))
            vm.finishMixerEdit()
        }
        regrades("wheels") {
            vm.beginWheelEdit()
            vm.changeWheels(ColorWheels().with(WheelZone.MASTER, WheelAdjustment(hue = 200f, strength = 60f)))
            vm.finishWheelEdit()
        }
    }

    @Test
    fun undoAndRedoRestoreParamsAndPixels() {
        val vm = opened(a)
        val original = vm.rendered!!.checksum()
        val base = vm.params.temperature
        vm.params.temperature = 40f
        vm.scheduleGrade()
        val warm = awaitNewPixels("edit", vm, original)
        assertTrue(vm.canUndo)
        vm.undo()
        assertEquals(base, vm.params.temperature)
        // Undo must bring back exactly the original pixels, not just the original params.
        assertEquals(original, awaitNewPixels("undo", vm, warm))
        assertTrue(vm.canRedo)
        vm.redo()
        assertEquals(40f, vm.params.temperature)
        assertEquals(warm, awaitNewPixels("redo", vm, original))
        // After the one redo there is nothing left to redo.
        assertFalse(vm.canRedo)
    }

    @Test
    fun editsComeBackWhenThePhotoIsReopened() {
        val first = opened(a)
        edit(first) { first.params.contrast = 35f }
        // Clearing the first model's store drops that model, so the contrast seen on reopening can
        // only come from EditStore.
        stores.removeAt(0).clear()
        val again = opened(a)
        assertEquals(35f, again.params.contrast)
    }

    @Test
    fun workbenchIsPersistedAndRestored() {
        val first = opened(a, b)
        first.nextPhoto()
        // Waits until the saved session names b as current, which happens only after the switch.
        waitFor("session saved", first) { EditStore.savedSession(app)?.current == b.toString() }
        val session = EditStore.savedSession(app)!!
        assertEquals(listOf(a, b).map(Uri::toString), session.photos)
        val again = newModel()
        again.restoreWorkbench(session)
        settle(again)
        assertEquals(listOf(a, b), again.photos)
        assertEquals(b, again.currentUri)
        assertEquals(1, again.currentIndex)
    }

    @Test
    fun thumbnailsLoad() {
        val vm = opened(a, b)
        vm.loadThumbnail(b)
        waitFor("thumbnail", vm) { vm.thumbnails.containsKey(b) }
        // A width of 64, the photo's own width, means the thumbnail of this small photo is not
        // scaled down.
        assertEquals(64, vm.thumbnails.getValue(b).width)
    }

    @Test
    fun testImageOpens() {
        val vm = newModel()
        vm.openTestImage()
        settle(vm)
        assertEquals(512 to 512, vm.rendered!!.width to vm.rendered!!.height)
        // The test image opens without being added to the photo list.
        assertTrue(vm.photos.isEmpty())
    }

    // ---- Rules the jobs rest on ----

    @Test
    fun quickEditsMergeIntoOneUndoStep() {
        val vm = opened(a)
        val base = vm.params.temperature
        // These two edits come with no looper time between them and merge into one step. The 400
        // ms below then separates the third edit. So the first undo goes from 30 to 20, and the
        // second goes back to the base.
        vm.params.temperature = 10f; vm.scheduleGrade()
        vm.params.temperature = 20f; vm.scheduleGrade()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        vm.params.temperature = 30f; vm.scheduleGrade()
        vm.undo()
        assertEquals(20f, vm.params.temperature)
        vm.undo()
        assertEquals(base, vm.params.temperature)
    }

    @Test
    fun undoHistoryKeepsTheNewest64Entries() {
        val vm = opened(a)
        // Each edit comes after 400 ms of looper time, so each is its own step.
        for (i in 1..70) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            vm.params.contrast = i.toFloat(); vm.scheduleGrade()
        }
        var steps = 0
        while (vm.canUndo) { vm.undo(); steps++ }
        // 63 undos back to contrast 7 means the history holds the states for contrast 7 through
        // 70. That is 64 entries, the oldest edits having been dropped.
        assertEquals(63, steps)
        assertEquals(7f, vm.params.contrast)
    }

    @Test
    fun aDragIsOneStepAndIsNotSavedHalfway() {
        val vm = opened(a)
        val lifted = ToneCurve.IDENTITY.add(0.5f, 0.6f)
        vm.beginCurveEdit()
        vm.changeCurves(ToneCurves.IDENTITY.with(CurveChannel.RGB, lifted))
        vm.changeCurves(ToneCurves.IDENTITY.with(CurveChannel.RGB, lifted.add(0.25f, 0.4f)))
        // In the middle of the drag, the stored edit still has the identity curves.
        assertEquals(ToneCurves.IDENTITY, EditStore.load(app, a)!!.toneCurves)
        vm.finishCurveEdit()
        assertEquals(ToneCurves.IDENTITY.with(CurveChannel.RGB, lifted.add(0.25f, 0.4f)), EditStore.load(app, a)!!.toneCurves)
        vm.undo()
        // A single undo returns to identity, so both changes in the drag made one step.
        assertEquals(ToneCurves.IDENTITY, vm.params.toneCurves)
    }

    @Test
    fun anEditStaysWithItsPhoto() {
        val vm = opened(a, b)
        val base = vm.params.temperature
        edit(vm) { vm.params.temperature = 40f }
        vm.nextPhoto()
        waitFor("second photo", vm) { vm.currentUri == b }
        settle(vm)
        assertNotEquals(40f, vm.params.temperature)
        // Photo b must not pick up a's edit, either on screen or in the store.
        assertNotEquals(40f, EditStore.load(app, b)?.temperature)
        vm.previousPhoto()
        waitFor("first photo again", vm) { vm.currentUri == a }
        settle(vm)
        assertEquals(40f, vm.params.temperature)
        // After switching back to a, its own undo history still holds the temperature edit.
        vm.undo()
        assertEquals(base, vm.params.temperature)
    }
}
