/*
 * Unit-tests the placement edits of FilmCanvasState and how they group into undo steps, together
 * with the pixel plan that TableExportRequest.plan builds and TableComposition renders. Each
 * canvas test restores a scene of item() placements into a fresh canvas, runs a series of edits,
 * and closes them with finishGesture before checking the scene, the members and undo. The plan
 * tests check output sizes, item filtering, mirrored drawing and the codes of refused requests.
 */
package com.seldetix.android.feature.lighttable

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import com.seldetix.android.core.model.LightTableScene
import com.seldetix.android.core.model.TableBox
import com.seldetix.android.core.model.TableExportOptions
import com.seldetix.android.core.model.TableExportRequest
import com.seldetix.android.core.model.TableOutputFormat
import com.seldetix.android.core.model.TableOutputMode
import com.seldetix.android.core.model.TablePaper
import com.seldetix.android.core.model.TablePlacement
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.export.TableComposition
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placement-sheet edits on the canvas, and the pixel plan of a table output. */
@RunWith(RobolectricTestRunner::class)
class LightTableRulesTest {
    /**
     * Places a 100×50 item with a random id; the source Uri includes x, so items at different x
     * have different sources.
     */
    private fun item(x: Float, y: Float, width: Float = 100f, height: Float = 50f) = TablePlacement(
        UUID.randomUUID().toString(), TableSource("file:///photo-$x.jpg", "photo"), x, y, width, height,
    )

    /**
     * Restoring the scene is not itself an undo step: after one undo of one edit, canUndo is
     * false.
     */
    private fun canvasWith(vararg items: TablePlacement) = FilmCanvasState().apply { restore(LightTableScene(items.toList())) }

    @Test
    fun aRotationDragIsOneUndoStep() {
        val placed = item(0f, 0f)
        val canvas = canvasWith(placed)
        // Three rotation updates followed by one finishGesture form a single step that undoes
        // straight back to 0.
        listOf(10f, 25f, 40f).forEach { canvas.updateRotation(placed.id, it) }
        canvas.finishGesture()
        assertEquals(40f, canvas.scene().items.single().rotation)
        canvas.undo()
        assertEquals(0f, canvas.scene().items.single().rotation)
        assertFalse(canvas.canUndo)
    }

    @Test
    fun scaleFollowsTheStoredSizeAndRotationIsClamped() {
        val placed = item(0f, 0f)
        val canvas = canvasWith(placed)
        canvas.updateScale(placed.id, 2f)
        canvas.updateRotation(placed.id, 270f)
        canvas.finishGesture()
        val scene = canvas.scene().items.single()
        // A scale of 2 is folded into the stored size, so 100×50 becomes 200×100 while the
        // member's transform scale stays at 1; the 270° rotation is clamped to 180.
        assertEquals(200f, scene.width)
        assertEquals(100f, scene.height)
        assertEquals(180f, scene.rotation)
        assertEquals(1f, canvas.members.single().transform.scale)
    }

    @Test
    fun flipAndUnitsAreUndoable() {
        val placed = item(0f, 0f)
        val canvas = canvasWith(placed)
        canvas.toggleFlip(placed.id)
        canvas.finishGesture()
        assertTrue(canvas.scene().items.single().flipped)
        assertTrue(canvas.members.single().transform.flipped)
        // The unit change is undoable without a finishGesture, and the two undos revert it and
        // then the flip.
        canvas.changeUnits(true)
        assertTrue(canvas.scene().millimeters)
        canvas.undo(); canvas.undo()
        assertFalse(canvas.scene().items.single().flipped)
        assertFalse(canvas.scene().millimeters)
    }

    @Test
    fun aFlippedPhotoIsSavedAndDrawnMirrored() {
        val placed = item(0f, 0f)
        val canvas = canvasWith(placed)
        canvas.toggleFlip(placed.id)
        canvas.finishGesture()
        // A round trip through JSON has to keep the flip.
        val reopened = canvasWith(*LightTableScene.fromJson(canvas.scene().toJson()).items.toTypedArray())
        assertTrue(reopened.members.single().transform.flipped)
        val plan = TableExportRequest(reopened.scene(), TableExportOptions()).plan()
        // The 2×1 source is red on the left and blue on the right.
        val source = Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 2, 1, Bitmap.Config.ARGB_8888)
        val output = TableComposition.render(plan, Typeface.DEFAULT) { source }
        // fit gives the item's drawn rectangle relative to the plan region; points a quarter in
        // from each side are then mapped through plan.scale and the offsets into output pixels,
        // and a mirrored draw puts the blue on the left and the red on the right.
        val rect = TableComposition.fit(2, 1, plan.items.single().let { it.copy(x = it.x - plan.region.left, y = it.y - plan.region.top) })
        val y = (plan.offsetY + rect.centerY() * plan.scale).toInt()
        val left = output.getPixel((plan.offsetX + (rect.left + rect.width() / 4) * plan.scale).toInt(), y)
        val right = output.getPixel((plan.offsetX + (rect.right - rect.width() / 4) * plan.scale).toInt(), y)
        assertTrue(Color.blue(left) > Color.red(left) && Color.red(right) > Color.blue(right))
    }

    @Test
    fun a4PortraitPlanIsTheLongEdgeHigh() {
        val request = TableExportRequest(
            LightTableScene(listOf(item(0f, 0f), item(120f, 0f))),
            TableExportOptions(paper = TablePaper.A4_PORTRAIT, longEdge = 2400),
        )
        val plan = request.plan()
        // The width follows A4's 210:297 ratio: 2400 × 210 / 297 ≈ 1697.
        assertEquals(1697, plan.width)
        assertEquals(2400, plan.height)
        assertEquals(2, plan.items.size)
    }

    @Test
    fun layoutPaperFollowsTheContent() {
        val plan = TableExportRequest(
            LightTableScene(listOf(item(0f, 0f, 400f, 100f))),
            TableExportOptions(mode = TableOutputMode.POSTER, longEdge = 1600),
        ).plan()
        // A 4:1 poster at a long edge of 1600 takes the full width, and its height stays between
        // 64 and 800 pixels.
        assertEquals(1600, plan.width)
        assertTrue(plan.height in 64 until 800)
    }

    @Test
    fun viewportPlanKeepsOnlyItemsInView() {
        val inside = item(0f, 0f)
        val plan = TableExportRequest(
            LightTableScene(listOf(inside, item(1000f, 1000f))),
            TableExportOptions(viewport = true),
            viewport = TableBox(-10f, -10f, 200f, 200f),
        ).plan()
        // Only the item at the origin lies in the viewport box; the item at (1000, 1000) is
        // dropped.
        assertEquals(listOf(inside.id), plan.items.map { it.id })
    }

    @Test
    fun planRefusesBadRequests() {
        val scene = LightTableScene(listOf(item(0f, 0f)))
        // An empty scene fails with an IllegalStateException, while a long edge of 2000 and a
        // transparent JPEG fail with IllegalArgumentExceptions; each error is identified by its
        // message code.
        assertEquals("TABLE_EXPORT_EMPTY", assertThrows(IllegalStateException::class.java) {
            TableExportRequest(LightTableScene(), TableExportOptions()).plan()
        }.message)
        assertEquals("TABLE_EXPORT_CAPACITY", assertThrows(IllegalArgumentException::class.java) {
            TableExportRequest(scene, TableExportOptions(longEdge = 2000)).plan()
        }.message)
        assertEquals("TABLE_EXPORT_TRANSPARENCY", assertThrows(IllegalArgumentException::class.java) {
            TableExportRequest(scene, TableExportOptions(format = TableOutputFormat.JPEG, transparent = true)).plan()
        }.message)
    }
}
