/*
 * Checks Prefs against Robolectric's SharedPreferences. The tests cover toggling a favourite
 * twice, the bounded newest-first recent list, and how the server address is normalised on save.
 */
package gr.peldero.tv2radio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    @Test
    fun favouriteTogglesOnAndOff() {
        assertTrue(prefs.toggleFavorite("a"))
        assertTrue(prefs.isFavorite("a"))
        assertFalse(prefs.toggleFavorite("a"))
        assertEquals(emptySet<String>(), prefs.favoriteIds())
    }

    @Test
    fun recentsAreNewestFirstWithoutRepeatsAndBounded() {
        // 25 pushes keep s25 down to s6, twenty ids. Pushing s24 again moves it to the front
        // without growing the list.
        for (i in 1..25) prefs.pushRecent("s$i")
        prefs.pushRecent("s24")
        assertEquals(listOf("s24", "s25") + (23 downTo 6).map { "s$it" }, prefs.recentIds())
    }

    @Test
    fun baseUrlIsNormalisedAndKept() {
        prefs.baseUrl = " radio.example/radio2 "
        // A second Prefs reads the normalised value: the spaces and the /radio2 path are gone and
        // https is added.
        assertEquals("https://radio.example", Prefs(RuntimeEnvironment.getApplication()).baseUrl)
        // An empty address reads back as the default.
        prefs.baseUrl = ""
        assertEquals(Api.DEFAULT_BASE, prefs.baseUrl)
    }
}
