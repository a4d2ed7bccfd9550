/*
 * Tests RadioMediaService's media library through a MediaBrowser connected to the bound service.
 * They cover the root and its folders, single items, search, resolving an id-only item to its
 * stream, resuming on play, and fetching the catalog on a cold start. Every browser call returns a
 * future that completes on the main looper, so get drives the looper until the future is done.
 */
package gr.peldero.tv2radio

import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RadioMediaService browsed as Android Auto does, through a media3 MediaBrowser. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest : HostTest() {
    /**
     * Set by the browser listener, as query:count, when the service announces a search's result
     * count.
     */
    private var searched: String? = null
    /**
     * Built on first use, which also binds the service; a test that never touches browser never
     * connects.
     */
    private val browser: MediaBrowser by lazy {
        bindService()
        val listener = object : MediaBrowser.Listener {
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: LibraryParams?) {
                searched = "$query:$itemCount"
            }
        }
        val token = SessionToken(app, ComponentName(app, RadioMediaService::class.java))
        get(MediaBrowser.Builder(app, token).setListener(listener).buildAsync())
    }

    /**
     * Once the future is done, future.get returns without blocking, or throws the future's
     * failure.
     */
    private fun <T> get(future: ListenableFuture<T>): T {
        waitUntil("the service") { future.isDone }
        return future.get()
    }

    /**
     * value!! throws if the result is an error.
     */
    private fun children(id: String, page: Int = 0, size: Int = 100): List<MediaItem> =
        get(browser.getChildren(id, page, size, null)).value!!

    private fun ids(id: String) = children(id).map { it.mediaId }

    /**
     * Formats each item as title|artist, with a missing artist shown as empty.
     */
    private fun titles(items: List<MediaItem>) = items.map { "${it.mediaMetadata.title}|${it.mediaMetadata.artist ?: ""}" }

    @Test
    fun browseTheRootFoldersAndTheirStations() {
        assertEquals("root", get(browser.getLibraryRoot(null)).value!!.mediaId)
        // Folders carry their station count in the artist line, while area and category folders
        // carry none. With no favourites or recents, those two folders are absent.
        assertEquals(listOf("Όλοι οι σταθμοί|12 σταθμοί", "Δημοφιλείς|4 σταθμοί", "Συχνότητες|10 σταθμοί", "Ανά περιοχή|", "Ανά είδος|"),
            titles(children("root")))
        prefs.toggleFavorite("chalkida")
        prefs.pushRecent("kriti-sport")
        // Once each has one entry, favs and recent appear after popular.
        assertEquals(listOf("all", "popular", "favs", "recent", "freqs", "areas", "cats"), ids("root"))
        assertEquals(12, ids("all").size)
        assertEquals(listOf("radio:attiki-pop", "radio:athina-news", "radio:peiraias-laika", "radio:kriti-sport"), ids("popular"))
        assertEquals(10, ids("freqs").size)
        assertEquals(listOf("radio:chalkida"), ids("favs"))
        assertEquals(listOf("radio:kriti-sport"), ids("recent"))
        assertEquals(listOf("Αττική", "Εύβοια", "Αθήνα & Πειραιάς", "Λοιπή Ελλάδα", "Κρήτη", "Πάτρα").map { "area:$it" }, ids("areas"))
        assertEquals(listOf("Ελληνικά", "Ποπ", "Εκκλησιαστικά", "Ειδήσεις", "Ροκ", "Παραδοσιακά", "Κλασική & Jazz", "Retro", "Αθλητικά")
            .map { "cat:$it" }, ids("cats"))
        assertEquals(listOf("radio:evia-church", "radio:chalkida"), ids("area:Εύβοια"))
        assertEquals(listOf("radio:attiki-pop", "radio:ioannina-pop"), ids("cat:Ποπ"))
        // Page 3 at size 5 starts at item 15, past the twelve stations, so it is empty.
        assertEquals(emptyList<MediaItem>(), children("all", page = 3, size = 5))
    }

    @Test
    fun itemsByIdAndAnUnknownId() {
        assertEquals("Δημοφιλείς", get(browser.getItem("popular")).value!!.mediaMetadata.title)
        val station = get(browser.getItem("radio:chalkida")).value!!
        assertEquals("Ράδιο Χαλκίδα", station.mediaMetadata.title)
        assertTrue(station.mediaMetadata.isPlayable!!)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, get(browser.getItem("nowhere")).resultCode)
    }

    @Test
    fun searchAnnouncesAndGivesTheMatchingStations() {
        get(browser.search("ροκ", null))
        // The count arrives through the listener after search completes, so the test waits for it
        // before asking for the results.
        waitUntil("the announced results") { searched == "ροκ:1" }
        assertEquals(listOf("radio:mesogeia-rock"), get(browser.getSearchResult("ροκ", 0, 10, null)).value!!.map { it.mediaId })
    }

    @Test
    fun anItemWithOnlyItsIdBecomesThePlayableStation() {
        // Only the id is sent, and the service must resolve it to the HQ stream, the default
        // quality.
        browser.setMediaItem(MediaItem.Builder().setMediaId("radio:chalkida").build())
        waitUntil("the resolved item") {
            service.get().sessions.single().player.currentMediaItem?.localConfiguration?.uri.toString() == Api.streamUrl("chalkida", true)
        }
    }

    @Test
    fun playResumesTheLastStationOnlyWhenThereIsOne() {
        browser.play()
        // With no last station, play still asks the server for the catalog but sets no item.
        waitUntil("the attempt") { "GET /radio2/api/stations" in Stub.requests }
        assertEquals(0, browser.mediaItemCount)
        // Once a last station is saved, play loads and starts it.
        prefs.lastStation = "kriti-sport"
        browser.play()
        waitUntil("the resumed station") { browser.currentMediaItem?.mediaId == "radio:kriti-sport" }
    }

    @Test
    fun coldStartFetchesTheCatalogAndSavesIt() {
        // No saved catalog exists at first; browsing all fetches from the server and stores the
        // twelve stations.
        assertTrue(CatalogStore.load(app).isEmpty())
        assertEquals(12, ids("all").size)
        assertTrue("GET /radio2/api/stations" in Stub.requests)
        assertEquals(12, CatalogStore.load(app).size)
    }
}
