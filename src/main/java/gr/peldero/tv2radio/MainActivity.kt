/*
 * Main screen of a radio player: it loads the station list on a background thread, filters it by
 * the selected chip and the search text, and plays the chosen station through a MediaController
 * bound to RadioMediaService. The controller connects asynchronously, so a play request made
 * before it is ready waits in pendingStation and is replayed once it connects. A deep link waits
 * in pendingId until the stations have loaded. Retries, now-playing polling and the sleep timer
 * are all posted on one main-looper Handler, and onDestroy clears that Handler. The retry counter
 * is shared by error fallback and end-of-stream reconnects.
 */
package gr.peldero.tv2radio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager

import gr.peldero.tv2radio.databinding.ActivityMainBinding
import gr.peldero.tv2radio.databinding.DialogSettingsBinding

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * A tap on a station plays it at the quality stored in the preferences, through play's default
     * argument.
     */
    private val adapter = StationAdapter { play(it) }
    private var stations: List<Station> = emptyList()
    /**
     * Holds the label of the active chip; a chip shows as active only when its label from
     * StationFilter.chips equals this text exactly.
     */
    private var filter = "Όλα"
    private var query = ""
    /**
     * Stops overlapping fetches in reload, and tells render whether to show the loading text or
     * the error text.
     */
    private var loading = false

    private var controller: MediaController? = null
    private var current: Station? = null
    private val handler = Handler(Looper.getMainLooper())
    private var nowRunnable: Runnable? = null
    private var sleepRunnable: Runnable? = null
    private var sleepMinutes = 0
    /**
     * Stored in SystemClock.uptimeMillis time, the clock postAtTime uses, so a restored timer
     * fires at the originally chosen moment rather than restarting.
     */
    private var sleepAt = 0L
    /**
     * Shared by onStreamError, which allows 2 retries, and reconnect, which allows 3; it resets
     * only when playback actually starts or is stopped.
     */
    private var retries = 0
    /**
     * Quality of the item last passed to play; it can differ from prefs.hq after an error
     * fallback.
     */
    private var usedHq = true
    /**
     * A station requested before the controller connected, with its quality; connect() replays it.
     */
    private var pendingStation: Station? = null
    private var pendingHq = true
    /**
     * A deep-link station id waiting until a station list containing it has loaded.
     */
    private var pendingId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        prefs = Prefs(this)
        // Set before any fetch, so that both reload and play build their URLs from the saved
        // server.
        Api.base = prefs.baseUrl
        ImageLoader.init(applicationContext)

        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = adapter

        b.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString() ?: ""; render()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        b.refresh.setOnClickListener { reload(true) }
        b.settings.setOnClickListener { openSettings() }
        b.play.setOnClickListener {
            val c = controller ?: return@setOnClickListener
            if (c.isPlaying) c.pause() else c.play()
        }
        b.stop.setOnClickListener { stopPlayback() }
        // With nothing selected, only the preference and the button change; with a station, the
        // stream restarts at the new quality.
        b.hq.setOnClickListener {
            val st = current
            if (st == null) {
                prefs.hq = !prefs.hq
                updatePlayer()
            } else {
                prefs.hq = !prefs.hq
                play(st, prefs.hq)
            }
        }
        b.fav.setOnClickListener {
            val st = current ?: return@setOnClickListener
            val now = prefs.toggleFavorite(st.id)
            toast((if (now) "★ " else "✕ ") + st.name)
            updatePlayer()
            // In the favourites view, chips and list are rebuilt so the toggled station appears or
            // disappears at once.
            if (filter == "Αγαπημένα") { buildChips(); render() }
        }
        b.sleep.setOnClickListener { showSleepMenu() }

        stations = Catalog.stations
        buildChips()
        // Cached stations are shown immediately and refreshed in the background. An empty cache
        // goes through a non-forced reload, which still fetches because its early return needs
        // existing data.
        if (stations.isNotEmpty()) { render(); reload(true) } else reload(false)

        connect()
        handleIntent(intent)
        // A running sleep timer is carried over when the screen is recreated, e.g. on rotation.
        savedInstanceState?.getLongArray("sleep")?.let { scheduleSleep(it[0].toInt(), it[1]) }

        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return the newest deep link.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val d = intent?.data ?: return
        if (d.scheme != "tv2radio" || d.host != "play") return
        val id = d.lastPathSegment?.trim().orEmpty()
        if (id.isEmpty()) return
        pendingId = id
        tryPendingPlay()
    }

    private fun tryPendingPlay() {
        val id = pendingId ?: return
        // If the list is still empty or lacks the id, the id stays pending; each successful reload
        // calls this again.
        if (stations.isEmpty()) return
        val st = stations.find { it.id == id } ?: return
        pendingId = null
        play(st, prefs.hq)
    }

    /* ---------- MediaController ---------- */

    private fun connect() {
        val token = SessionToken(this, ComponentName(this, RadioMediaService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // The listener runs on the main executor, the same thread that touches every other field
        // here.
        future.addListener({
            try {
                val mc = future.get()
                mc.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        // Resetting on real playback gives a stream that connected and later
                        // failed a fresh retry budget.
                        if (isPlaying) retries = 0
                        updatePlayIcon()
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        updatePlayIcon()
                        // An ended live stream is treated as a dropped connection and reopened at
                        // the same quality.
                        if (state == Player.STATE_ENDED) reconnect(usedHq)
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        onStreamError()
                    }
                })
                usedHq = prefs.hq
                // If the session already holds an item, its id without RADIO_PREFIX is matched
                // against the stations to restore the mini player.
                val mediaId = mc.currentMediaItem?.mediaId?.removePrefix(AaItems.RADIO_PREFIX)
                if (current == null && !mediaId.isNullOrBlank()) {
                    current = stations.find { it.id == mediaId }
                }
                // Assigned before the pending replay, because play would otherwise queue the
                // station again.
                this.controller = mc
                pendingStation?.let { st ->
                    pendingStation = null
                    play(st, pendingHq)
                }
                updatePlayer()
            } catch (e: Exception) {
                // On failure the controller stays null, so later play calls keep queueing in
                // pendingStation.
                toast("Media session: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /* ---------- Data ---------- */

    private fun reload(force: Boolean) {
        if (loading) return
        // A non-forced reload that already has data only re-renders.
        if (!force && stations.isNotEmpty()) { render(); return }
        loading = true
        val hadData = stations.isNotEmpty()
        if (!hadData) b.status.text = getString(R.string.loading)
        Thread {
            // Exceptions count as an empty result; a single retry follows after 1.5 s.
            val result = runCatching { Api.fetchStations() }.getOrDefault(emptyList())
            val finalResult = if (result.isEmpty()) {
                runCatching { Thread.sleep(1500) }
                runCatching { Api.fetchStations() }.getOrDefault(emptyList())
            } else result
            if (finalResult.isNotEmpty()) {
                // Only a non-empty result replaces the shared catalog and the stored cache, so a
                // failed fetch never wipes the saved list.
                Catalog.stations = finalResult
                CatalogStore.save(applicationContext, finalResult)
            }
            runOnUiThread {
                loading = false
                if (finalResult.isNotEmpty()) {
                    stations = finalResult
                    // The current station is dropped if the new list no longer contains it.
                    if (stations.none { it.id == current?.id }) current = null
                    buildChips(); render()
                    tryPendingPlay()
                } else if (hadData) {
                    // The old list stays on screen and the status marks it offline.
                    b.status.text = getString(R.string.stations_count, stations.size) + " · offline"
                } else {
                    b.status.text = getString(R.string.error_load)
                    render()
                    toast(getString(R.string.error_load))
                }
            }
        }.start()
    }

    /* ---------- Chips ---------- */

    private fun buildChips() {
        b.chips.removeAllViews()
        for (name in StationFilter.chips(stations, prefs.favoriteIds())) {
            val tv = TextView(this).apply {
                text = name
                textSize = 12.5f
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(7), dp(12), dp(7))
                val active = name == filter
                isSelected = active
                setTextColor(ContextCompat.getColor(this@MainActivity, if (active) R.color.accent else R.color.text))
                setBackgroundResource(R.drawable.bg_chip)
                // A click rebuilds every chip so the highlight moves to the new label.
                setOnClickListener { filter = name; buildChips(); render() }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(6) }
            b.chips.addView(tv, lp)
        }
    }

    private fun visible(): List<Station> =
        StationFilter.apply(stations, filter, query, prefs.favoriteIds())

    private fun render() {
        val list = visible()
        b.status.text = if (stations.isNotEmpty())
            getString(R.string.stations_count, stations.size) + " · TV2 Radio"
        else
            if (loading) getString(R.string.loading) else getString(R.string.error_load)
        adapter.submit(list, current?.id)
        // The empty message stays hidden while loading, so it does not flash before the first
        // fetch finishes.
        val empty = list.isEmpty() && !loading
        b.empty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) b.empty.text = if (query.isBlank())
            StationFilter.emptyMessage(filter) else "Δεν βρέθηκαν σταθμοί"
        // With nothing selected, the last station from the preferences is restored into the player
        // bar without starting playback.
        if (current == null) {
            prefs.lastStation?.takeIf { it.isNotBlank() }?.let { id ->
                current = stations.find { it.id == id }
            }
        }
        updatePlayer()
    }

    /* ---------- Playback ---------- */

    private fun play(st: Station, hq: Boolean = prefs.hq) {
        current = st
        // Recorded before the controller check, so a queued request still shows its requested
        // quality.
        usedHq = hq
        prefs.lastStation = st.id
        prefs.pushRecent(st.id)
        val c = controller
        if (c == null) {
            pendingStation = st
            pendingHq = hq
            toast("Σύνδεση με media session…")
            return
        }
        c.setMediaItem(AaItems.station(st, Api.base, hq))
        c.prepare()
        c.play()
        updatePlayer()
        adapter.submit(visible(), st.id)
        // Polling restarts for each station; startNowPolling removes the previous runnable first.
        startNowPolling(st)
    }

    private fun onStreamError() {
        val st = current ?: return
        // Example: first error, retries goes 0→1 and the quality flips; second error, 1→2 and it
        // flips back; third error, the counter resets and source_error is shown with no retry.
        if (retries >= 2) {
            retries = 0
            toast(getString(R.string.source_error))
            return
        }
        retries++
        val hq = !usedHq
        toast(if (hq) "Δοκιμή HQ 320…" else "Δοκιμή 192 kbps…")
        // The retry runs only if the same station is still current 1.5 s later.
        handler.postDelayed({ if (current?.id == st.id) play(st, hq) }, 1500)
    }

    private fun reconnect(hq: Boolean) {
        val st = current ?: return
        // Shares the counter with onStreamError and stops without a message after 3 attempts.
        if (retries >= 3) return
        retries++
        handler.postDelayed({ if (current?.id == st.id) play(st, hq) }, 2000)
    }

    private fun updatePlayer() {
        val st = current
        if (st == null) {
            b.player.visibility = View.GONE
            return
        }
        b.player.visibility = View.VISIBLE
        b.name.text = st.name
        // Builds text such as frequency · place (area when place is blank) · quality; null entries
        // are left out.
        b.meta.text = listOfNotNull(
            StationFilter.formatFrequency(st.frequency),
            st.place.ifBlank { null } ?: st.area,
            if (usedHq) "HQ 320 kbps" else "192 kbps"
        ).joinToString(" · ")

        val logo = st.logo
        if (logo.isNotBlank()) ImageLoader.load(logo, b.art) else b.art.setImageDrawable(null)

        val fav = prefs.isFavorite(st.id)
        b.fav.setImageResource(if (fav) R.drawable.ic_star_filled else R.drawable.ic_star)
        b.fav.setColorFilter(ContextCompat.getColor(this, if (fav) R.color.accent else R.color.muted))

        // The button follows the preference, while the meta text follows usedHq, so the two differ
        // after a fallback.
        b.hq.isSelected = prefs.hq
        b.hq.setTextColor(ContextCompat.getColor(this,
            if (prefs.hq) R.color.accent else R.color.muted))
        updatePlayIcon()
    }

    private fun updatePlayIcon() {
        val playing = controller?.isPlaying == true
        b.play.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        b.play.contentDescription = getString(
            if (playing) R.string.radio_pause else R.string.radio_play
        )
    }

    private fun stopPlayback() {
        // Stopping and clearing leave the session with no item.
        controller?.stop()
        controller?.clearMediaItems()
        // prefs.lastStation is not cleared, so the next render brings this station back into the
        // player bar.
        current = null
        pendingStation = null
        retries = 0
        stopNowPolling()
        b.player.visibility = View.GONE
        adapter.submit(visible(), null)
    }

    /* ---------- Now playing ---------- */

    private fun startNowPolling(st: Station) {
        stopNowPolling()
        val r = object : Runnable {
            override fun run() {
                // A fetch happens only while playing, but the runnable reschedules every 15 s
                // either way.
                if (controller?.isPlaying == true) {
                    Thread {
                        val song = runCatching { Api.fetchNowPlaying(st.id) }.getOrDefault("")
                        runOnUiThread {
                            // A result that arrives after the station has changed is discarded.
                            if (current?.id == st.id) {
                                b.song.text = song
                                b.song.visibility = if (song.isBlank()) View.GONE else View.VISIBLE
                            }
                        }
                    }.start()
                }
                handler.postDelayed(this, 15_000)
            }
        }
        nowRunnable = r
        handler.post(r)
    }

    private fun stopNowPolling() {
        nowRunnable?.let { handler.removeCallbacks(it) }
        nowRunnable = null
        b.song.visibility = View.GONE
        b.song.text = ""
    }

    /* ---------- Sleep timer ---------- */

    private fun showSleepMenu() {
        val pm = PopupMenu(this, b.sleep)
        pm.menu.add(getString(R.string.sleep_off))
        pm.menu.add(getString(R.string.sleep_15))
        pm.menu.add(getString(R.string.sleep_30))
        pm.menu.add(getString(R.string.sleep_60))
        pm.setOnMenuItemClickListener { item ->
            sleepRunnable?.let { handler.removeCallbacks(it) }
            sleepRunnable = null
            b.sleep.text = getString(R.string.radio_sleep)
            b.sleep.setTextColor(ContextCompat.getColor(this, R.color.muted))
            // The items were added without ids, so they are matched by their title text.
            when (item.title.toString()) {
                getString(R.string.sleep_15) -> scheduleSleep(15)
                getString(R.string.sleep_30) -> scheduleSleep(30)
                getString(R.string.sleep_60) -> scheduleSleep(60)
                else -> toast(getString(R.string.sleep_off))
            }
            true
        }
        pm.show()
    }

    /**
     * Example: 15 minutes gives now + 900000 ms. A restored timer passes its saved time instead;
     * if that time has already passed, postAtTime runs it promptly.
     */
    private fun scheduleSleep(minutes: Int, at: Long = SystemClock.uptimeMillis() + minutes * 60_000L) {
        val r = Runnable {
            sleepRunnable = null
            controller?.pause()
            toast("Sleep timer: παύση")
            b.sleep.text = getString(R.string.radio_sleep)
            b.sleep.setTextColor(ContextCompat.getColor(this, R.color.muted))
        }
        sleepRunnable = r
        sleepMinutes = minutes
        sleepAt = at
        handler.postAtTime(r, at)
        // The button shows the chosen length, not the time remaining.
        b.sleep.text = "${minutes}′"
        b.sleep.setTextColor(ContextCompat.getColor(this, R.color.accent))
        toast("Sleep timer: ${minutes}′")
    }

    /* ---------- Settings ---------- */

    private fun openSettings() {
        val d = DialogSettingsBinding.inflate(layoutInflater)
        d.server.setText(prefs.baseUrl)
        d.qHq.isChecked = prefs.hq
        d.qEco.isChecked = !prefs.hq
        d.openWeb.setOnClickListener {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(Api.base.trimEnd('/') + "/radio2/")))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings)
            .setView(d.root)
            .setPositiveButton(R.string.save) { _, _ ->
                prefs.baseUrl = d.server.text?.toString() ?: ""
                prefs.hq = d.qHq.isChecked
                Api.base = prefs.baseUrl
                toast("Αποθηκεύτηκε")
                // Only an existing list is refetched here; onResume refetches an empty one.
                if (stations.isNotEmpty()) reload(true)
                val st = current
                // The current station is restarted so the new server and quality take effect.
                if (st != null) play(st, prefs.hq)
                updatePlayer()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Loading is retried on return whenever the list is still empty.
        if (stations.isEmpty() && !loading) reload(true)
        updatePlayer()
        // startNowPolling clears the song line first, then polls again right away.
        current?.let { startNowPolling(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only while a timer is pending; onCreate reschedules it from these two values.
        if (sleepRunnable != null) outState.putLongArray("sleep", longArrayOf(sleepMinutes.toLong(), sleepAt))
    }

    override fun onDestroy() {
        // Clears pending retries, polling and the sleep timer so none of them touch views after
        // destruction; a recreated screen takes the sleep timer back from the saved state.
        handler.removeCallbacksAndMessages(null)
        stopNowPolling()
        // Releasing disconnects this controller from the session; a recreated screen connects
        // again in connect().
        controller?.release()
        controller = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels; for example, 12 dp at density 2.0 gives 24 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
