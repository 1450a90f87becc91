/*
 * Checks under Robolectric that the app's packaged resources and assets load. Every int field of
 * the generated R classes must map back to an entry with the same name and type. A sample string,
 * bitmap drawable, font and engine asset must resolve. The stock catalog read from the assets must
 * contain the film and paper that a default EditorParams points at.
 */
package com.seldetix.android

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.StockCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun everyPinnedIdResolvesToItsName() {
        val types = R::class.java.declaredClasses
        var count = 0
        // Reflects over each nested R class and skips any field that is not a plain int, so only
        // single resource ids reach getInt.
        for (type in types) for (field in type.declaredFields) {
            if (field.type != Int::class.javaPrimitiveType) continue
            val id = field.getInt(null)
            val name = context.resources.getResourceEntryName(id)
            // Resource entry names may contain dots while Java field names cannot, so dots become
            // underscores before the names are compared.
            assertEquals(field.name, name.replace('.', '_'))
            assertEquals(type.simpleName, context.resources.getResourceTypeName(id))
            count++
        }
        // The floor on the count makes a reflection pass that matched almost nothing fail instead
        // of passing vacuously.
        assertTrue(count > 500)
    }

    @Test
    fun stringDrawableAndFontLoad() {
        assertTrue(context.getString(R.string.app_name).isNotBlank())
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.stock_kodak_portra_400, null)
        // The cast throws if the drawable does not load as a bitmap, which also fails the test.
        assertTrue((drawable as BitmapDrawable).bitmap.width > 0)
        assertNotNull(ResourcesCompat.getFont(context, R.font.resource_han_rounded_regular))
        assertTrue(context.assets.list("engine")!!.contains("material-catalog.json"))
    }

    @Test
    fun stockCatalogLoadsFilmsAndPapersFromTheAssets() {
        val (films, papers) = StockCatalog.load(context)
        val defaults = EditorParams()
        assertTrue(films.any { it.id == defaults.filmId })
        assertTrue(papers.any { it.id == defaults.paperId })
        assertTrue(StockCatalog.canPrint(defaults.filmId, defaults.paperId))
    }
}
