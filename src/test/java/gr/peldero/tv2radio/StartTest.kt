/*
 * Tests MainActivity's first moments. A saved catalog is shown without waiting when the server
 * cannot be reached, and the notification permission is requested on start.
 */
package gr.peldero.tv2radio

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : HostTest() {
    /**
     * Builds a minimal Αττική pop station with no logo and no frequency.
     */
    private fun station(id: String, name: String) =
        Station(id, name, "Αττική", "", "Ποπ", null, 128, "mp3", false, false, "", emptyList())

    @Test
    fun startShowsTheCachedCatalogAtOnce() {
        prefs.baseUrl = "http://127.0.0.1:${Stub.freePort()}"
        CatalogStore.save(app, listOf(station("a", "Άλφα FM"), station("b", "Βήτα FM")))
        (app as Tv2RadioApp).onCreate()
        val screen = launch()
        // There is no wait here: the rows exist as soon as setup returns.
        assertEquals(listOf("Άλφα FM", "Βήτα FM"), screen.rows())
        assertEquals("2 σταθμοί · TV2 Radio", screen.view(R.id.status).text.toString())
    }

    @Test
    fun startAsksForNotifications() {
        val screen = launch()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(screen).lastRequestedPermission.requestedPermissions)
    }
}
