/*
 * Tests MainActivity's player bar and RadioMediaService's player together, through the one media
 * session the service holds. Most tests start with playing, which loads the list, taps a station
 * and waits for playback. They then act on the bar's buttons, the sleep menu, the settings dialog,
 * deep links or another controller. They check the player, Prefs, toasts and the requests that the
 * local test server logged, waiting through waitUntil because the player and the server answer on
 * other threads.
 */
package gr.peldero.tv2radio

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest : HostTest() {
    /**
     * Fails unless the service has exactly one session.
     */
    private val player: Player get() = service.get().sessions.single().player

    private fun playing(name: String = "Ράδιο Χαλκίδα"): MainActivity = loaded().also { s ->
        s.row(name).performClick()
        waitUntil("playback") { player.isPlaying }
    }

    /**
     * Looks an id up inside the player bar, since the bar's name view shares R.id.name with the
     * list rows.
     */
    private fun MainActivity.bar(id: Int): TextView = requireViewById<View>(R.id.player).requireViewById(id)

    private fun streamUri() = player.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun tapPlaysTheStationThroughTheSession() {
        val screen = playing()
        // The server logs the stream request once the player opens the stream.
        waitUntil("the stream's GET") { "GET /radio2//chalkida" in Stub.requests }
        assertEquals(Api.streamUrl("chalkida", true), streamUri())
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.player).visibility)
        assertEquals("Ράδιο Χαλκίδα", screen.bar(R.id.name).text.toString())
        // The meta line joins the frequency, the place and the quality label.
        assertEquals("104.3 · Χαλκίδα · HQ 320 kbps", screen.bar(R.id.meta).text.toString())
        assertEquals(app.getColor(R.color.accent), screen.row("Ράδιο Χαλκίδα").requireViewById<TextView>(R.id.name).currentTextColor)
        assertEquals("chalkida", prefs.lastStation)
        // Playing a station also saves it as the last station and puts it first in recents.
        assertEquals(listOf("chalkida"), prefs.recentIds())
        val play = screen.requireViewById<ImageButton>(R.id.play)
        // The button's description follows the controller's state, which arrives asynchronously.
        waitUntil("the pause button") { play.contentDescription == "Παύση" }
        play.performClick()
        waitUntil("pause") { !player.playWhenReady && play.contentDescription == "Αναπαραγωγή" }
        play.performClick()
        waitUntil("play again") { player.isPlaying }
    }

    @Test
    fun stopHidesThePlayerBarAndClearsThePlayer() {
        val screen = playing()
        // Stop clears the player's items and hides the bar.
        screen.requireViewById<View>(R.id.stop).performClick()
        waitUntil("the cleared player") { player.mediaItemCount == 0 }
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.player).visibility)
    }

    @Test
    fun hqSwitchFlipsTheQualityAndReplays() {
        val screen = playing()
        screen.requireViewById<View>(R.id.hq).performClick()
        // The quality flips and the bar updates at once; the stream is then opened a second time.
        assertFalse(prefs.hq)
        assertEquals("104.3 · Χαλκίδα · 192 kbps", screen.bar(R.id.meta).text.toString())
        waitUntil("the replayed stream") { Stub.requests.count { it == "GET /radio2//chalkida" } == 2 }
    }

    @Test
    fun starTogglesTheFavourite() {
        val screen = playing()
        val star = screen.requireViewById<ImageButton>(R.id.fav)
        // The star saves the favourite, shows a toast and swaps its icon. The favourites chip then
        // lists the station, and removing the star empties that list at once.
        star.performClick()
        assertTrue(prefs.isFavorite("chalkida"))
        assertEquals("★ Ράδιο Χαλκίδα", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_star_filled, shadowOf(star.drawable).createdFromResId)
        screen.chip("Αγαπημένα").performClick()
        assertEquals(listOf("Ράδιο Χαλκίδα"), screen.rows())
        star.performClick()
        assertFalse(prefs.isFavorite("chalkida"))
        assertEquals(R.drawable.ic_star, shadowOf(star.drawable).createdFromResId)
        assertEquals(emptyList<String>(), screen.rows())
    }

    @Test
    fun nowPlayingShowsTheServersTitle() {
        val screen = playing()
        // Coming back to the screen polls at once; the first poll came before playback ran.
        this.screen!!.pause().resume()
        waitUntil("the title") { screen.bar(R.id.song).visibility == View.VISIBLE }
        // The server may send either of the two titles.
        assertTrue(screen.bar(R.id.song).text.toString() in setOf("Εύριπος", "Παλίρροια"))
    }

    @Test
    fun sleepTimerPausesAfterItsMinutesAndOffCancelsIt() {
        var screen = playing()
        // Opens the sleep menu and runs its listener for the item with that title, as a tap would.
        fun choose(title: String) {
            screen.requireViewById<View>(R.id.sleep).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == title }
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
        }
        choose("15 λεπτά")
        assertEquals("15′", screen.bar(R.id.sleep).text.toString())
        // Fourteen minutes of looper time pass and playback continues.
        ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.MINUTES)
        assertTrue(player.playWhenReady)
        // A rotation recreates the screen; the timer keeps its time.
        screen = this.screen!!.recreate().get()
        // The recreated screen shows the same timer label.
        assertEquals("15′", screen.bar(R.id.sleep).text.toString())
        waitUntil("the new controller") { screen.requireViewById<View>(R.id.play).contentDescription == "Παύση" }
        // The fifteenth minute pauses the player.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES)
        waitUntil("the pause") { !player.playWhenReady }
        player.play()
        choose("15 λεπτά")
        // Choosing off after a new timer cancels that timer: sixteen minutes pass and playback
        // goes on.
        choose("Χωρίς χρονοδιακόπτη")
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MINUTES)
        assertTrue(player.playWhenReady)
    }

    @Test
    fun settingsApplyTheServerAndQualityReloadAndReplay() {
        val screen = playing()
        screen.requireViewById<View>(R.id.settings).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The web button opens the server's /radio2/ page.
        dialog.requireViewById<View>(R.id.openWeb).performClick()
        assertEquals("${Stub.base}/radio2/", shadowOf(screen).nextStartedActivity.dataString)
        // This is the same server under another host name, so the logos of the new catalog can be
        // told apart by their prefix.
        val other = Stub.base.replace("127.0.0.1", "localhost")
        // The /radio2 path typed here is dropped when the address is saved.
        dialog.requireViewById<EditText>(R.id.server).setText("$other/radio2")
        dialog.requireViewById<RadioButton>(R.id.qEco).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the dialog's positive handler finish.
        ShadowLooper.idleMainLooper()
        assertEquals(other, prefs.baseUrl)
        assertFalse(prefs.hq)
        waitUntil("the catalog of the new server") { CatalogStore.load(app).any { it.logo.startsWith(other) } }
        // The station is replayed from the new server at the lower quality.
        waitUntil("the replay") { streamUri() == Api.streamUrl("chalkida", false, other) }
    }

    @Test
    fun deepLinkPlaysItsStationBeforeTheCatalogAndOnNewIntent() {
        // The link plays its station before the catalog is waited for. A later link, arriving
        // through onNewIntent, switches the station.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("tv2radio://play/kriti-sport")))
        waitUntil("the linked station") { player.currentMediaItem?.mediaId == "radio:kriti-sport" }
        screen!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tv2radio://play/patra-jazz")))
        waitUntil("the second link") { player.currentMediaItem?.mediaId == "radio:patra-jazz" }
    }

    @Test
    fun refusedStreamTriesTheOtherQualityThenGivesUp() {
        // The test server refuses this station's stream. The app shows a toast for each try at the
        // other qualities, and then reports the source as unavailable.
        loaded().row("Σιωπηλό FM").performClick()
        waitUntil("the source error") { ShadowToast.showedToast("Η πηγή του σταθμού δεν είναι διαθέσιμη") }
        assertTrue(ShadowToast.showedToast("Δοκιμή 192 kbps…"))
        assertTrue(ShadowToast.showedToast("Δοκιμή HQ 320…"))
    }

    @Test
    fun startBringsBackTheLastStationWithoutPlaying() {
        prefs.lastStation = "kriti-sport"
        val screen = loaded()
        // The last station is shown in the bar, but nothing is loaded into the player.
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.player).visibility)
        assertEquals("Κρήτη Σπορ", screen.bar(R.id.name).text.toString())
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun startPicksUpASessionAlreadyPlaying() {
        // The catalog is set in memory before the service is bound and the other client connects.
        Catalog.stations = Api.fetchStations()
        bindService()
        // Another client, Android Auto say, set the station.
        val auto = MediaController.Builder(app, SessionToken(app, ComponentName(app, RadioMediaService::class.java))).buildAsync()
        waitUntil("the other client") { auto.isDone }
        auto.get().setMediaItem(MediaItem.Builder().setMediaId("radio:patra-jazz").build())
        waitUntil("its station") { player.mediaItemCount == 1 }
        // MainActivity starts after the station is set and shows it in its bar.
        val screen = launch()
        waitUntil("the picked-up station") { screen.bar(R.id.name).text == "Πάτρα Jazz" }
    }

    @Test
    fun logosReachThePlayerArtAndTheRows() {
        val screen = playing()
        val art = screen.requireViewById<ImageView>(R.id.art)
        waitUntil("the art") { art.drawable is BitmapDrawable }
        // The art is the decoded logo, which is 64 pixels wide.
        assertEquals(64, (art.drawable as BitmapDrawable).bitmap.width)
        assertTrue(screen.row("Ράδιο Χαλκίδα").requireViewById<ImageView>(R.id.logo).drawable is BitmapDrawable)
        val noLogo = screen.row("Αττική Ποπ")
        // A station without a logo hides the image and shows the first letter of its name.
        assertEquals(View.GONE, noLogo.requireViewById<View>(R.id.logo).visibility)
        assertEquals("Α", noLogo.requireViewById<TextView>(R.id.initial).text.toString())
    }
}
