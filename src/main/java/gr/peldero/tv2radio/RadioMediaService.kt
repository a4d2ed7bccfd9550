/*
 * Serves a radio station catalogue to media browsers such as Android Auto through a Media3 library
 * session backed by one ExoPlayer. onCreate sets the API base, seeds the catalogue from the file
 * cache, and builds the player and the session. The session's callback then answers browse, item,
 * search, resumption and add-item requests. Each of those requests that may reach the network runs
 * on one worker thread and completes its future there, reading stations through loadStations.
 * Browse ids are fixed folder names, or area and category names behind a prefix, and station ids
 * are turned back into playable items by resolve.
 */
package gr.peldero.tv2radio

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors

/**
 * Η βιβλιοθήκη μέσων για το Android Auto: Αγαπημένα, Πρόσφατα, Δημοφιλείς,
 * Όλοι, Συχνότητες, ανά περιοχή και ανά είδος, πάνω από ένα ExoPlayer.
 */
class RadioMediaService : MediaLibraryService() {

    /**
     * Set once in onCreate and handed to every controller by onGetSession; released in onDestroy.
     */
    private lateinit var session: MediaLibrarySession
    private lateinit var player: ExoPlayer
    private lateinit var prefs: Prefs
    /**
     * A single thread, so catalogue loads and callback work run one at a time in submission order
     * rather than in parallel.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // Set before any item is built, because itemFor passes Api.base into every station item.
        Api.base = prefs.baseUrl
        // Αν ο κατάλογος δεν έχει φορτωθεί ακόμα, τον παίρνουμε από την cache αρχείου.
        if (Catalog.stations.isEmpty()) Catalog.stations = CatalogStore.load(this)

        // HTTP data source με ρητά timeouts και ανακατευθύνσεις http <-> https.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("TV2-Radio-Android/1.0")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
        // The player reads streams through the HTTP factory above, and the network wake mode keeps
        // the device awake while streaming with the screen off.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
            .apply {
                // Passing true lets the player handle audio focus itself, pausing or ducking when
                // another app takes it.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true,
                )
                // Pauses playback when audio becomes noisy, for example when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
            }

        // Opens MainActivity when a controller taps the session; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(contentIntent)
            .build()
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Αν δεν παίζει ήχος δεν έχει νόημα να μείνει η υπηρεσία ζωντανή.
        if (!player.isPlaying) stopSelf()
    }

    override fun onDestroy() {
        // The session is released before the player it wraps.
        session.release()
        player.release()
        worker.shutdownNow()
        super.onDestroy()
    }

    // --- δέντρο περιεχομένου ---

    /** Τα φύλλα μιας folder (prefs + φίλτρα), όπως τα θέλει το Auto browse. */
    private fun children(parentId: String): List<MediaItem> {
        // May block on a network fetch when the catalogue is empty, so this must run on the worker
        // thread.
        val all = loadStations()
        val favIds = prefs.favoriteIds()
        // Keeps the order of recentIds and silently drops ids no longer in the catalogue.
        val recent = prefs.recentIds().mapNotNull { id -> all.firstOrNull { it.id == id } }

        if (parentId == ROOT) {
            val roots = mutableListOf<MediaItem>()
            roots += AaItems.folder(ALL, "Όλοι οι σταθμοί", "${all.size} σταθμοί")
            roots += AaItems.folder(POPULAR, "Δημοφιλείς", "${all.count { it.popular }} σταθμοί")
            // Favourites and Recent appear only when non-empty; the Favourites count is the number
            // of stored ids, not of matched stations.
            if (favIds.isNotEmpty())
                roots += AaItems.folder(FAVS, "Αγαπημένα", "${favIds.size} σταθμοί")
            if (recent.isNotEmpty())
                roots += AaItems.folder(RECENT, "Πρόσφατα", "${recent.size} σταθμοί")
            roots += AaItems.folder(FREQS, "Συχνότητες", "${all.count { it.frequency != null }} σταθμοί")
            roots += AaItems.folder(AREAS, "Ανά περιοχή")
            roots += AaItems.folder(CATS, "Ανά είδος")
            return roots
        }
        return when (parentId) {
            ALL -> StationFilter.apply(all, "Όλα", "", favIds).map(::itemFor)
            POPULAR -> StationFilter.apply(all, "Δημοφιλείς", "", favIds).map(::itemFor)
            // Follows catalogue order, not the order in which favourites were added.
            FAVS -> all.filter { it.id in favIds }.map(::itemFor)
            RECENT -> recent.map(::itemFor)
            FREQS -> StationFilter.apply(all, "Συχνότητες", "", favIds).map(::itemFor)
            // Area and category folder ids are the name behind a prefix, so an area "X" becomes
            // "area:X" and the branches below strip the prefix back off to filter.
            AREAS -> areas(all).map { AaItems.folder("$AREA_PREFIX$it", it) }
            CATS -> categories(all).map { AaItems.folder("$CAT_PREFIX$it", it) }
            else -> when {
                parentId.startsWith(AREA_PREFIX) ->
                    StationFilter.sort(all.filter { it.area == parentId.removePrefix(AREA_PREFIX) })
                        .map(::itemFor)
                parentId.startsWith(CAT_PREFIX) ->
                    StationFilter.sort(all.filter { it.category == parentId.removePrefix(CAT_PREFIX) })
                        .map(::itemFor)
                else -> emptyList()
            }
        }
    }

    /**
     * Maps any id that children can hand out back to a single item; only station ids need the
     * catalogue.
     */
    private fun item(mediaId: String): MediaItem? {
        if (mediaId == ROOT) return AaItems.root()
        if (mediaId in setOf(ALL, POPULAR, FAVS, RECENT, FREQS, AREAS, CATS)) {
            return AaItems.folder(
                mediaId,
                when (mediaId) {
                    ALL -> "Όλοι οι σταθμοί"
                    POPULAR -> "Δημοφιλείς"
                    FAVS -> "Αγαπημένα"
                    RECENT -> "Πρόσφατα"
                    FREQS -> "Συχνότητες"
                    AREAS -> "Ανά περιοχή"
                    else -> "Ανά είδος"
                },
            )
        }
        if (mediaId.startsWith(AREA_PREFIX))
            return AaItems.folder(mediaId, mediaId.removePrefix(AREA_PREFIX))
        if (mediaId.startsWith(CAT_PREFIX))
            return AaItems.folder(mediaId, mediaId.removePrefix(CAT_PREFIX))
        return resolve(mediaId, loadStations())
    }

    /** "radio:<id>" -> κανονικό MediaItem από τον κατάλογο, αλλιώς null. */
    private fun resolve(mediaId: String, stations: List<Station>): MediaItem? {
        if (!mediaId.startsWith(AaItems.RADIO_PREFIX)) return null
        val id = mediaId.removePrefix(AaItems.RADIO_PREFIX)
        return stations.firstOrNull { it.id == id }?.let(::itemFor)
    }

    /**
     * Reads prefs.hq and Api.base on each call, so items built after a setting changes reflect it.
     */
    private fun itemFor(s: Station) = AaItems.station(s, Api.base, prefs.hq)

    /**
     * Areas named in AREA_ORDER come first in that order, then the rest in first-seen order; with
     * AREA_ORDER [A, B, C] and stations in C, X, A the result is A, C, X.
     */
    private fun areas(all: List<Station>): List<String> {
        val present = all.map { it.area }.filter(String::isNotBlank).distinct()
        val ordered = (StationFilter.AREA_ORDER + present).distinct().filter { it in present }
        return ordered + present.filterNot { it in ordered }
    }

    /**
     * Sorts by station count, highest first, with ties broken by position in CATEGORY_ORDER; a
     * name missing from it gets index -1 and so precedes listed ones of equal count.
     */
    private fun categories(all: List<Station>): List<String> {
        val present = all.map { it.category }.filter(String::isNotBlank).distinct()
        val counts = all.groupingBy { it.category }.eachCount()
        val ordered = (StationFilter.CATEGORY_ORDER + present).distinct().filter { it in present }
        return ordered.sortedWith(
            compareByDescending<String> { counts[it] ?: 0 }
                .thenBy { StationFilter.CATEGORY_ORDER.indexOf(it) },
        )
    }

    /** Σελιδοποίηση με subList, με τα όρια πάντα μέσα στη λίστα. */
    private fun paged(list: List<MediaItem>, page: Int, pageSize: Int): List<MediaItem> {
        // A non-positive page size returns the whole list unpaged.
        if (pageSize <= 0) return list
        // Example: 25 items with pageSize 10 gives page 2 as 20..25 (5 items), and page 5 clamps
        // to 25..25, an empty list.
        val from = (page.coerceAtLeast(0) * pageSize).coerceAtMost(list.size)
        val to = (from + pageSize).coerceAtMost(list.size)
        return list.subList(from, to)
    }

    /**
     * Ο κατάλογος στη μνήμη· αν είναι άδειος, online fetch που γράφεται και
     * στην cache αρχείου, με την cache αρχείου σαν fallback σε αποτυχία.
     */
    private fun loadStations(): List<Station> {
        // Order is memory, then network, then file cache; if the fallback is also empty, Catalog
        // stays empty and the next call retries the network.
        val cached = Catalog.stations
        if (cached.isNotEmpty()) return cached
        return runCatching {
            // A successful fetch updates both the in-memory catalogue and the file cache before it
            // is returned.
            Api.fetchStations().also {
                Catalog.stations = it
                CatalogStore.save(this, it)
            }
        }.getOrElse {
            CatalogStore.load(this).also { fallback -> Catalog.stations = fallback }
        }
    }

    /** What a search finds, for onSearch's count and onGetSearchResult's pages. */
    private fun searchHits(query: String): List<Station> =
        StationFilter.apply(loadStations(), "Όλα", query, prefs.favoriteIds()).take(50)

    /**
     * Every asynchronous override returns a SettableFuture at once and completes it later from the
     * worker thread.
     */
    private inner class LibraryCallback : MediaLibrarySession.Callback {

        // Answered at once with the fixed root item, echoing the caller's params.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(AaItems.root(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // Background thread: το cold fetch είναι network. Σε αποτυχία το Auto
            // παίρνει κενή λίστα.
            worker.execute {
                // Any Throwable, network failure included, becomes an empty page rather than a
                // failed future.
                val list = try {
                    children(parentId)
                } catch (t: Throwable) {
                    emptyList()
                }
                // Paging is applied after the full list is built, so each page request rebuilds
                // the whole folder.
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(paged(list, page, pageSize)), params))
            }
            return future
        }

        // Both a thrown exception and an unknown id end as RESULT_ERROR_BAD_VALUE.
        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val future = SettableFuture.create<LibraryResult<MediaItem>>()
            worker.execute {
                future.set(
                    runCatching { item(mediaId) }.getOrNull()?.let { LibraryResult.ofItem(it, null) }
                        ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
                )
            }
            return future
        }

        override fun onPlaybackResumption(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Συνέχιση αναπαραγωγής από τον τελευταίο σταθμό που έπαιξε.
            val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
            worker.execute {
                // Matches the stored last station id against the catalogue, which may come from
                // the network on a cold start.
                val last = loadStations().firstOrNull { it.id == prefs.lastStation }
                if (last != null) {
                    // A one-item playlist starting at index 0, position 0.
                    future.set(
                        MediaSession.MediaItemsWithStartPosition(listOf(itemFor(last)), 0, 0L),
                    )
                } else {
                    // With no stored station, or one no longer in the catalogue, resumption fails
                    // with an exception.
                    future.setException(IllegalStateException("Δεν υπάρχει πρόσφατος σταθμός"))
                }
            }
            return future
        }

        /**
         * Τα items που φτάνουν χωρίς localConfiguration (χωρίς streaming URL)
         * ξαναχτίζονται από τον κατάλογο μέσω του mediaId τους· τα υπόλοιπα
         * μένουν όπως ήρθαν.
         */
        override fun onAddMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            val future = SettableFuture.create<MutableList<MediaItem>>()
            // Items from browse or search can arrive without a stream URI and must be rebuilt
            // before the player can load them.
            worker.execute {
                val stations = loadStations()
                val resolved = mediaItems.map { item ->
                    if (item.localConfiguration != null) return@map item
                    // An unknown or non-station id leaves the item as it arrived.
                    resolve(item.mediaId, stations) ?: item
                }
                future.set(resolved.toMutableList())
            }
            return future
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            // Browsers, Auto among them, ask for the results once told how many there are.
            worker.execute { session.notifySearchResultChanged(browser, query, searchHits(query).size, params) }
            // Succeeds at once; the hit count is sent later from the worker thread.
            return Futures.immediateFuture(LibraryResult.ofVoid(params))
        }

        /** Αναζήτηση του Auto: έως 50 σταθμοί από το φίλτρο "Όλα". */
        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            worker.execute {
                // Recomputes the same capped hit list that onSearch counted, then pages the built
                // items.
                val hits = searchHits(query)
                future.set(LibraryResult.ofItemList(ImmutableList.copyOf(paged(hits.map(::itemFor), page, pageSize)), params))
            }
            return future
        }
    }

    /**
     * Fixed folder ids shared by children and item, and the prefixes that mark dynamic area and
     * category folders.
     */
    private companion object {
        const val ROOT = "root"
        const val ALL = "all"
        const val POPULAR = "popular"
        const val FAVS = "favs"
        const val RECENT = "recent"
        const val FREQS = "freqs"
        const val AREAS = "areas"
        const val CATS = "cats"
        const val AREA_PREFIX = "area:"
        const val CAT_PREFIX = "cat:"
    }
}
