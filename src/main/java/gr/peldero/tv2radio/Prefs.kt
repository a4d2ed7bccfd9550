/*
 * Wraps one private SharedPreferences file that holds the server address, stream quality, last
 * station, favourite ids and the recent-station list. Every setter writes with apply(), so any
 * Prefs on the same app sees the change at once, while the write reaches disk later. Favourites
 * are kept as a string set and recents as one newline-joined string.
 */
package gr.peldero.tv2radio

import android.content.Context

/** The saved settings that MainActivity and RadioMediaService share. */
class Prefs(context: Context) {
    /**
     * The application context keeps a Prefs from holding on to an activity.
     */
    private val sp = context.applicationContext.getSharedPreferences("tv2radio", Context.MODE_PRIVATE)

    /** The radio server, stored as Api.normalize gives it. */
    var baseUrl: String
        get() = sp.getString(KEY_BASE, null) ?: Api.DEFAULT_BASE
        set(value) = sp.edit().putString(KEY_BASE, Api.normalize(value)).apply()

    /** HQ 320 kbps when true (the default), else 192 kbps. */
    var hq: Boolean
        get() = sp.getBoolean(KEY_HQ, true)
        set(value) = sp.edit().putBoolean(KEY_HQ, value).apply()

    var lastStation: String?
        get() = sp.getString(KEY_LAST, null)
        set(value) = sp.edit().putString(KEY_LAST, value).apply()

    /**
     * The set from getStringSet must not be modified, so a copy is returned. A missing key gives
     * an empty set.
     */
    fun favoriteIds(): Set<String> = sp.getStringSet(KEY_FAVS, null)?.toSet() ?: emptySet()

    fun isFavorite(id: String): Boolean = id in favoriteIds()

    /** Adds or removes [id]; returns whether it is a favourite now. */
    fun toggleFavorite(id: String): Boolean {
        // A new set is written rather than the one read. Example: {a} toggled with a gives {} and
        // returns false.
        val favs = favoriteIds().toMutableSet()
        val now = id !in favs
        if (now) favs += id else favs -= id
        sp.edit().putStringSet(KEY_FAVS, favs).apply()
        return now
    }

    /** Most recent first, without repeats, at most [MAX_RECENT]. */
    fun recentIds(): List<String> =
        sp.getString(KEY_RECENT, "").orEmpty().split('\n').filter { it.isNotEmpty() }

    fun pushRecent(id: String) {
        // Moves id to the front and drops its older copy before trimming. Example: [b, a] plus a
        // gives [a, b], and a 21st distinct id drops the oldest.
        val list = (listOf(id) + recentIds().filter { it != id }).take(MAX_RECENT)
        sp.edit().putString(KEY_RECENT, list.joinToString("\n")).apply()
    }

    private companion object {
        const val KEY_BASE = "base_url"
        const val KEY_HQ = "hq"
        const val KEY_LAST = "last_station"
        const val KEY_FAVS = "favorites"
        const val KEY_RECENT = "recent"
        const val MAX_RECENT = 20
    }
}
