/*
 * Checks the rules EditStore enforces on saved photos against a real store. Before each test, two
 * small files in the cache dir are saved with distinct edits, and after it the store is closed.
 * Refusals are recognised by the message of the innermost cause of the thrown exception, a short
 * code such as ALBUM_NAME_EXISTS, so the tests pin those codes rather than exception types. The
 * cases cover album and version names, organization writes based on a stale copy, library filters
 * and counts, hiding and restoring, and relinking a saved edit to a moved source file.
 */
package com.seldetix.android.data.library

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.core.model.PhotoLabel
import com.seldetix.android.core.model.PhotoLibraryFilter
import com.seldetix.android.core.model.PhotoOrganization
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.local.EditStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The saved-photos store's rules, through EditStore as the library screens call it. */
@RunWith(RobolectricTestRunner::class)
class SavedPhotoStoreRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var first: Uri
    private lateinit var second: Uri

    /**
     * Writes the bytes to a cache file and returns its file Uri; different bytes give different
     * content for the relink checks.
     */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Looks the saved photo up by its uri string; first throws if the photo is not listed.
     */
    private fun photo(uri: Uri) = EditStore.savedPhotos(app).first { it.uri == uri.toString() }

    private fun refused(code: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            // Walks the cause chain to its end, so a code wrapped in outer exceptions still
            // matches.
            assertEquals(code, generateSequence<Throwable>(error) { it.cause }.last().message)
            return
        }
        // Reached only when the action did not throw.
        fail("$code expected")
    }

    @Before
    fun twoSavedEdits() {
        // The two files differ in both size and bytes, 300 against 200, so each source is told
        // apart by content.
        first = file("first.jpg", ByteArray(300) { it.toByte() })
        second = file("second.jpg", ByteArray(200) { (it * 3).toByte() })
        EditStore.save(app, first, EditorParams().apply { exposureEv = 0.5f })
        EditStore.save(app, second, EditorParams().apply { contrast = 0.2f })
    }

    /**
     * Closes the store after each test so its database does not carry into the next one.
     */
    @After
    fun closeStore() = EditStore.closeForTests(app)

    @Test
    fun albumNamesAreUniqueIgnoringCaseAndNeverBlank() {
        EditStore.createPhotoAlbum(app, "Trips")
        // A name that matches apart from case is refused, and so is a whitespace-only name;
        // afterwards only the first album exists.
        refused("ALBUM_NAME_EXISTS") { EditStore.createPhotoAlbum(app, "trips") }
        refused("INVALID_ALBUM_NAME") { EditStore.createPhotoAlbum(app, "   ") }
        assertEquals(listOf("Trips"), EditStore.photoAlbums(app).map { it.name })
    }

    @Test
    fun organizationWritesRefuseAStaleBaseline() {
        val id = photo(first).assetId
        val before = EditStore.photoOrganization(app, id)
        // Each write passes the organization it was based on. After the rating becomes 3, a second
        // write still based on before is refused and the 3 stays.
        EditStore.savePhotoOrganization(app, id, before, before.copy(rating = 3))
        refused("ORGANIZATION_CHANGED") { EditStore.savePhotoOrganization(app, id, before, before.copy(rating = 1)) }
        assertEquals(3, EditStore.photoOrganization(app, id).rating)
    }

    @Test
    fun filtersCompareRatingsAsNumbersAndCountApart() {
        val id = photo(first).assetId
        val album = EditStore.createPhotoAlbum(app, "Trips")
        // The first photo gets rating 5, the green label and the album, while the second stays
        // unrated, so a minimum of 3 matches one of the two photos.
        EditStore.savePhotoOrganization(app, id, EditStore.photoOrganization(app, id), PhotoOrganization(5, PhotoLabel.GREEN, setOf(album.id)))
        val rated = EditStore.photoLibraryPage(app, PhotoLibraryFilter(minimumRating = 3), 0)
        assertEquals(listOf(first.toString()), rated.photos.map { it.uri })
        // matchingCount counts the photos that pass the filter and totalCount all visible photos,
        // here 1 and 2.
        assertEquals(1L, rated.matchingCount)
        assertEquals(2L, rated.totalCount)
        assertEquals(listOf(second.toString()), EditStore.photoLibraryPage(app, PhotoLibraryFilter(unratedOnly = true), 0).photos.map { it.uri })
        assertEquals(1L, EditStore.photoLibraryPage(app, PhotoLibraryFilter(albumId = album.id, label = PhotoLabel.GREEN), 0).matchingCount)
    }

    @Test
    fun hiddenPhotosLeaveTheListAndCountsButStayStored() {
        val album = EditStore.createPhotoAlbum(app, "Trips")
        EditStore.addPhotosToAlbum(app, listOf(photo(first).assetId, photo(second).assetId), album.id)
        val target = photo(first)
        EditStore.hidePhotos(app, listOf(target))
        // The second hide passes the same snapshot, which no longer matches the stored photo, and
        // is refused.
        refused("EDIT_TARGET_CHANGED") { EditStore.hidePhotos(app, listOf(target)) }
        val page = EditStore.photoLibraryPage(app, PhotoLibraryFilter(), 0)
        assertEquals(listOf(second.toString()), page.photos.map { it.uri })
        assertEquals(1L, page.totalCount)
        // The album's count also drops, from 2 to 1.
        assertEquals(1L, page.albums.single().count)
        // The hidden edit is still loadable, and restoring it by uri brings the count back to 2.
        assertNotNull(EditStore.load(app, first))
        EditStore.restoreImportedPhotos(app, listOf(first))
        assertEquals(2L, EditStore.savedPhotoCount(app))
    }

    @Test
    fun relinkNeedsACheckedBaselineAndTheSameContent() {
        val moved = file("moved.jpg", File(first.path!!).readBytes())
        val other = file("other.jpg", ByteArray(300) { 7 })
        // Relinking needs a baseline, which checkSavedSource records first.
        refused("SOURCE_BASELINE_MISSING") { EditStore.relinkSavedSource(app, photo(first), SourceProbe.inspect(app, moved)) }
        EditStore.checkSavedSource(app, photo(first), SourceProbe.inspect(app, first))
        // Even with a baseline, a source with different bytes is refused.
        refused("SOURCE_CONTENT_CHANGED") { EditStore.relinkSavedSource(app, photo(first), SourceProbe.inspect(app, other)) }
        // The second file's probe is given the first photo's hash and size, so the content
        // matches, but that location already belongs to another saved photo.
        refused("SOURCE_ALREADY_REGISTERED") { EditStore.relinkSavedSource(app, photo(first), SourceProbe.inspect(app, second).copy(sha256 = photo(first).sourceSha256, size = 300)) }
        // moved.jpg holds the first photo's bytes, so the relink succeeds and the edit now loads
        // from the new uri.
        EditStore.relinkSavedSource(app, photo(first), SourceProbe.inspect(app, moved))
        assertEquals(0.5f, EditStore.load(app, moved)!!.exposureEv)
        // The first photo's old place, relinked to by the second photo, is the second photo's.
        File(first.path!!).writeBytes(File(second.path!!).readBytes())
        EditStore.checkSavedSource(app, photo(second), SourceProbe.inspect(app, second))
        EditStore.relinkSavedSource(app, photo(second), SourceProbe.inspect(app, first))
        // A session saved with the first photo's old uri keeps that uri, which now belongs to the
        // second photo.
        EditStore.saveSession(app, SavedEditSession(listOf(first.toString()), first.toString(), emptySet()))
        assertEquals(listOf(first.toString()), EditStore.savedSession(app)!!.photos)
    }

    @Test
    fun versionNamesAreUniquePerPhotoAndTheDefaultIsProtected() {
        val id = photo(first).assetId
        // A newly saved photo has exactly one version, the default; single throws otherwise.
        val default = EditStore.editVersions(app, id).single()
        EditStore.createEditVersion(app, default, "Warm")
        refused("EDIT_VERSION_NAME_EXISTS") { EditStore.createEditVersion(app, default, "warm") }
        refused("DEFAULT_VERSION_PROTECTED") { EditStore.renameEditVersion(app, default, "Base") }
        // Index 1 relies on the default staying first in the list.
        val warm = EditStore.editVersions(app, id)[1]
        // Deleting the added version leaves only the default.
        EditStore.deleteEditVersion(app, warm)
        assertEquals(listOf(default.id), EditStore.editVersions(app, id).map { it.id })
    }
}
