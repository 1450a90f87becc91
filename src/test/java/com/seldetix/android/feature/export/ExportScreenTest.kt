/*
 * Drives the Export tab of a real EditorViewModel under Robolectric, with two test JPEGs of 96×64
 * and 80×120 already imported and ExportScreen composed above a progress bar fed by the model's
 * renderProgress. Each test clicks controls by their visible text and waits on the main looper
 * until the model's export flags clear. It then reads back the files the export logged as content
 * URIs. The helpers decode those bytes as a bitmap, as EXIF or as a TIFF header to check pixel
 * size, kept metadata and bit depth.
 */
package com.seldetix.android.feature.export

import android.app.ActivityManager
import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.ComposeHostRule
import com.seldetix.android.ViewModelRule
import com.seldetix.android.engine.RenderAdmission
import com.seldetix.android.engine.host.RenderHostRule
import com.seldetix.android.engine.host.pumpMainUntil
import com.seldetix.android.engine.host.stepMainUntil
import com.seldetix.android.engine.host.writeTestJpeg
import com.seldetix.android.feature.editor.EditorViewModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Export tab on the app's view model with two opened photos, exporting through the render host. */
@RunWith(RobolectricTestRunner::class)
class ExportScreenTest {
    private val compose = createComposeRule()
    private val viewModels = ViewModelRule()
    /**
     * RuleChain starts the outer rule first, so ComposeHostRule wraps the render host, which wraps
     * the view-model rule, which wraps the compose rule.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHostRule()).around(RenderHostRule()).around(viewModels).around(compose)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var vm: EditorViewModel
    /** Progress values the bar was composed with, in order. */
    private val shown = mutableListOf<Float>()

    @Before
    fun openTwoPhotos() {
        vm = viewModels.create()
        val photos = listOf(writeTestJpeg(app, "first.jpg", 96, 64), writeTestJpeg(app, "second.jpg", 80, 120))
        // The import is issued only once the engine exists and the model is idle; pumpMainUntil
        // keeps the main looper running meanwhile.
        pumpMainUntil { vm.engine != null && !vm.busy }
        vm.importPhotos(photos)
        // Waits for the import to open a photo, so the Export tab is composed with a current photo
        // to export.
        pumpMainUntil { vm.hasPhoto && !vm.busy }
        compose.setContent {
            Column {
                ExportScreen(vm, Modifier.fillMaxWidth(), {}, {})
                // As the editor's busy overlay shows it.
                vm.renderProgress?.let { p ->
                    ExportProgressBar(p / 100f, Color.White, Color.Gray)
                    // Appends p only when it differs from the last recorded value, so
                    // recompositions that repeat a value add nothing and progressShows can require
                    // the list to be strictly ordered.
                    SideEffect { if (shown.lastOrNull() != p) shown += p }
                }
            }
        }
    }

    private fun click(text: String) {
        // Scrolls first so the click lands on a node that is laid out inside the scrollable Export
        // tab.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Opens a dropdown by clicking the text of its current value and then picks the option by its
     * text, so current must match what the control shows now, e.g. "JPEG" before switching to
     * "PNG".
     */
    private fun choose(current: String, option: String) {
        click(current)
        compose.onNodeWithText(option).performClick()
    }

    /** Runs the export the click started to its end, and returns what it wrote. */
    private fun awaitWritten(): List<ByteArray> {
        // The log keeps every export of the test, so URIs already present are counted and skipped;
        // only files from this export are returned.
        val before = written().size
        // Waits on both flags so the same helper serves single and batch exports.
        pumpMainUntil { !vm.isExporting && !vm.isBatchExporting }
        compose.waitForIdle()
        return written().drop(before).map { uri ->
            val path = app.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
            println("Export written: $uri -> $path")
            app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
    }

    /**
     * Results are found by scanning the view model's log for an arrow followed by a content URI; a
     * log line in any other form is not counted as a written file.
     */
    private fun written(): List<Uri> = Regex("→ (content://\\S+)").findAll(vm.log).map { Uri.parse(it.groupValues[1]) }.toList()

    private fun size(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }

    private fun exif(bytes: ByteArray) = ExifInterface(bytes.inputStream())

    /** Width, height and bits per sample of a little-endian, single-strip, uncompressed RGB TIFF, after checking its strip is all there. */
    private fun tiff(bytes: ByteArray): Triple<Int, Int, List<Int>> {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The first four bytes, read little-endian, must form the TIFF byte-order mark "II"
        // followed by 42.
        assertEquals(0x002A4949, buffer.getInt(0))
        val ifd = buffer.getInt(4)
        // After the 2-byte entry count, each IFD entry takes 12 bytes: tag, type, count, then a
        // 4-byte value or offset.
        val tags = (0 until buffer.getShort(ifd).toInt()).associate { i ->
            val at = ifd + 2 + 12 * i
            // A single SHORT (type 3, count 1) holds its value in the first two bytes of the value
            // field; anything else is read as a 4-byte int, which for the three-value
            // BitsPerSample tag is an offset.
            buffer.getShort(at).toInt() to if (buffer.getShort(at + 2).toInt() == 3 && buffer.getInt(at + 4) == 1) buffer.getShort(at + 8).toInt() else buffer.getInt(at + 8)
        }
        // Tag 258 points at three shorts, one per RGB channel.
        val bits = (0 until 3).map { buffer.getShort(tags.getValue(258) + 2 * it).toInt() }
        // Compression (tag 259) must be 1, i.e. uncompressed.
        assertEquals(1, tags[259])
        // StripOffsets plus StripByteCounts must fit inside the file, so a truncated strip fails
        // here.
        assertTrue(tags.getValue(273) + tags.getValue(279) <= bytes.size)
        // For a 96×64 16-bit image: 96 × 64 × 3 × 16 / 8 = 36864 bytes must equal the strip byte
        // count; only bits[0] is used, so all three channels are taken to share one depth.
        assertEquals(tags.getValue(256) * tags.getValue(257) * 3 * bits[0] / 8, tags.getValue(279))
        return Triple(tags.getValue(256), tags.getValue(257), bits)
    }

    @Test
    fun exportsTheCurrentPhotoAsJpegPngAnd16BitTiff() {
        // The size dropdown starts at "2560 px"; after this switch the 96×64 source comes out at
        // its own size, as the checks below expect.
        choose("2560 px", "全尺寸")
        // With this toggle clicked, the JPEG keeps both the source's Make tag and a location.
        click("保留位置信息")
        click("导出当前照片")
        val jpeg = awaitWritten().single()
        assertEquals(96 to 64, size(jpeg))
        assertEquals("TestMake", exif(jpeg).getAttribute(ExifInterface.TAG_MAKE))
        assertNotNull(exif(jpeg).latLong)

        // Both metadata toggles are clicked again before the PNG export, and the PNG is then
        // checked to carry neither Make nor location.
        choose("JPEG", "PNG")
        click("保留拍摄信息")
        click("保留位置信息")
        click("导出当前照片")
        val png = awaitWritten().single()
        assertEquals(96 to 64, size(png))
        assertNull(exif(png).getAttribute(ExifInterface.TAG_MAKE))
        assertNull(exif(png).latLong)

        choose("PNG", "TIFF")
        // Clicking the shooting-info toggle once more brings Make back into the TIFF, while
        // location stays off.
        click("保留拍摄信息")
        click("导出当前照片")
        val tiff = awaitWritten().single()
        assertEquals(Triple(96, 64, listOf(16, 16, 16)), tiff(tiff))
        assertEquals("TestMake", exif(tiff).getAttribute(ExifInterface.TAG_MAKE))
        assertNull(exif(tiff).latLong)

        // The TIFF keeps 16 bits per channel in the other colour space; reading the bytes as
        // ISO-8859-1 maps each byte to one char, so the embedded profile name can be searched as
        // text.
        choose("sRGB", "Display P3")
        click("导出当前照片")
        val p3 = awaitWritten().single()
        assertEquals(Triple(96, 64, listOf(16, 16, 16)), tiff(p3))
        assertTrue(String(p3, Charsets.ISO_8859_1).contains("Theia Display P3"))
        assertNull(vm.errorMessage)
    }

    @Test
    fun batchExportsBothPhotos() {
        choose("2560 px", "全尺寸")
        click("开始批量导出")
        val files = awaitWritten()
        // Compared as a set of sizes because the batch's write order is not asserted.
        assertEquals(setOf(96 to 64, 80 to 120), files.map(::size).toSet())
        assertNull(vm.errorMessage)
    }

    @Test
    fun diExportWritesA16BitTiff() {
        // Only one click is needed: the DI export writes a single 16-bit TIFF at the photo's 96×64
        // size.
        click("DI TIFF")
        val di = awaitWritten().single()
        assertEquals(Triple(96, 64, listOf(16, 16, 16)), tiff(di))
        assertNull(vm.errorMessage)
    }

    @Test
    fun cancelStopsTheExportMidway() {
        // Large enough that the host is still decoding or rendering when the cancel comes.
        val large = writeTestJpeg(app, "large.jpg", 3000, 2000)
        // openSelected makes the large photo current, which the wait below checks before exporting
        // it.
        vm.addPhotos(listOf(large), openSelected = true)
        pumpMainUntil { vm.currentUri == large && vm.hasPhoto && !vm.busy }
        choose("2560 px", "全尺寸")
        click("导出当前照片")
        // exportStageLabel turns the stage keys into the texts renderStage holds, so the wait
        // compares like with like.
        val working = listOf("decoding", "rendering").map(vm::exportStageLabel)
        // Stops as soon as the stage is decoding or rendering, so the cancel arrives while work is
        // under way rather than after the file is written.
        stepMainUntil { vm.renderStage in working }
        vm.cancelRender()
        assertTrue(awaitWritten().isEmpty())
        assertTrue(vm.log.contains("已取消"))
        assertNull(vm.errorMessage)
        // A cancelled export writes nothing, logs the cancel text, sets no error and clears
        // isExporting.
        assertFalse(vm.isExporting)
    }

    @Test
    fun progressShows() {
        click("导出当前照片")
        // Composes each value the export sets before the main looper runs on, so every step
        // reaches the bar however fast the machine is.
        var composed: Float? = null
        // The loop ends when isExporting turns false; each change of renderProgress is pushed into
        // composition first.
        stepMainUntil {
            if (vm.renderProgress != composed) {
                // Applies pending snapshot writes and then runs one frame, so the SideEffect in
                // setup sees the new value.
                Snapshot.sendApplyNotifications()
                compose.mainClock.advanceTimeByFrame()
            }
            composed = vm.renderProgress
            !vm.isExporting
        }
        // At least three distinct values, never decreasing, ending at 100, and the progress is
        // cleared once the export is done.
        assertTrue(shown.size >= 3)
        assertEquals(shown.sorted(), shown)
        assertEquals(100f, shown.last())
        assertNull(vm.renderProgress)
    }

    @Test
    fun nothingSelectedCannotBeBatchExported() {
        // Clearing the selection leaves 0 of the 2 photos chosen, and the batch button is
        // disabled.
        click("清空")
        compose.onNodeWithText("已选 0 / 2 张").assertExists()
        compose.onNodeWithText("开始批量导出").assertIsNotEnabled()
        // Calling batchExport directly is refused as well, not only through the disabled button.
        vm.batchExport()
        assertFalse(vm.isBatchExporting)
    }

    @Test
    fun lowMemoryIsRefusedWithTheAppsMessage() {
        // 64 MiB available against a 256 MiB threshold, with lowMemory set, is what the shadowed
        // ActivityManager reports.
        val low = ActivityManager.MemoryInfo().apply { availMem = 64L shl 20; threshold = 256L shl 20; lowMemory = true }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(low)
        click("导出当前照片")
        assertTrue(awaitWritten().isEmpty())
        // The expected message is built by RenderAdmission from the same numbers, so the assertion
        // follows the app's own wording.
        val message = RenderAdmission.reason(RenderAdmission.Memory(low.availMem, low.threshold, true))!!
        // The first argument is the failure message, so a mismatch prints the actual error.
        assertTrue(vm.errorMessage.orEmpty(), vm.errorMessage.orEmpty().contains(message))
    }
}
