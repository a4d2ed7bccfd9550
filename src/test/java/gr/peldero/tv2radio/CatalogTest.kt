/*
 * Robolectric tests of how MainActivity loads and shows the catalog. They cover a load from the
 * local test server, a failed load with no saved catalog, an offline start from the saved catalog,
 * and filtering through the chips and the search box. Each test starts from HostTest's setup and
 * reads the screen through its row, chip and view helpers.
 */
package gr.peldero.tv2radio

import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CatalogTest : HostTest() {
    @Test
    fun loadListsTheServersStationsAndCachesThem() {
        val screen = loaded()
        // The test server serves twelve stations. The first row follows the list's sort order, and
        // the status line counts the stations.
        assertEquals(12, screen.rows().size)
        assertEquals("Αττική Ποπ", screen.rows().first())
        assertEquals("12 σταθμοί · TV2 Radio", screen.view(R.id.status).text.toString())
        // A successful load also saves the catalog for later starts.
        assertEquals(12, CatalogStore.load(app).size)
    }

    @Test
    fun failedLoadWithoutCacheShowsTheError() {
        // A freshly freed port has nothing listening on it, so the load fails.
        prefs.baseUrl = "http://127.0.0.1:${Stub.freePort()}"
        val screen = launch()
        waitUntil("the error") { screen.view(R.id.status).text == "Αποτυχία φόρτωσης σταθμών" }
        assertEquals(View.VISIBLE, screen.view(R.id.empty).visibility)
        assertEquals("Δεν βρέθηκαν σταθμοί", screen.view(R.id.empty).text.toString())
        assertEquals("Αποτυχία φόρτωσης σταθμών", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedLoadWithCacheGoesOffline() {
        // These stations are fetched from the test server before the address is moved away.
        val cached = Api.fetchStations().take(3)
        prefs.baseUrl = "http://127.0.0.1:${Stub.freePort()}"
        CatalogStore.save(app, cached)
        (app as Tv2RadioApp).onCreate()
        val screen = launch()
        waitUntil("offline") { screen.view(R.id.status).text == "3 σταθμοί · offline" }
        assertEquals(3, screen.rows().size)
    }

    @Test
    fun chipFiltersAndMarksItself() {
        val screen = loaded()
        // Only the four popular stations remain, and the chip marks itself with the accent colour.
        screen.chip("Δημοφιλείς").performClick()
        assertEquals(listOf("Αττική Ποπ", "Αθήνα Ειδήσεις", "Πειραιώτικο Λαϊκό", "Κρήτη Σπορ"), screen.rows())
        assertTrue(screen.chip("Δημοφιλείς").isSelected)
        assertEquals(ContextCompat.getColor(app, R.color.accent), screen.chip("Δημοφιλείς").currentTextColor)
        // A second chip narrows the list to one station.
        screen.chip("Κρήτη").performClick()
        assertEquals(listOf("Κρήτη Σπορ"), screen.rows())
        screen.chip("Αγαπημένα").performClick()
        // With no favourites saved, the list is empty and the empty view explains why.
        assertEquals(emptyList<String>(), screen.rows())
        assertEquals("Δεν έχεις αγαπημένους σταθμούς ακόμα", screen.view(R.id.empty).text.toString())
    }

    @Test
    fun searchFindsByNameAndFrequency() {
        val screen = loaded()
        val search = screen.requireViewById<EditText>(R.id.search)
        // A lower-case query finds the capitalised name.
        search.setText("ράδιο")
        assertEquals(listOf("Ράδιο Χαλκίδα"), screen.rows())
        // A dotted frequency finds the station that broadcasts on it.
        search.setText("99.5")
        assertEquals(listOf("Αττική Ποπ"), screen.rows())
    }
}
