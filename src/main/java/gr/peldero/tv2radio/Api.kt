/*
 * Fetches the station catalog and now-playing titles from the radio server with plain HTTP GET
 * requests and maps its JSON onto Station objects. open builds every connection against the shared
 * base, or uses an absolute URL as given, and both fetch methods disconnect in finally.
 * fetchStations also records the server's "updated" value in Catalog. streamUrl builds playback
 * addresses from a base without any network call.
 */
package gr.peldero.tv2radio

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Radio API client. Plain stdlib HttpURLConnection (no extra deps). */
object Api {
    const val DEFAULT_BASE = "https://radio-box.example"
    private const val UA = "TV2-Radio-Android/1.0"

    /**
     * Volatile so that a base set on one thread is seen by the threads making requests.
     */
    @Volatile
    var base: String = DEFAULT_BASE

    fun normalize(input: String): String {
        var b = input.trim().trimEnd(*charArrayOf())
        if (b.isEmpty()) return DEFAULT_BASE
        if (!b.startsWith("http://") && !b.startsWith("https://")) b = "https://$b"
        b = b.removeSuffix("")
        // The stored base must be a server root, because every request path and streamUrl add
        // /radio2 themselves.
        b = b.removeSuffix("/radio2")
        return b.ifBlank { DEFAULT_BASE }
    }

    internal fun open(path: String): HttpURLConnection {
        // The base is read when each connection is opened, so a changed base applies to the next
        // request.
        val full = if (path.startsWith("http")) path else "${base.trimEnd(*charArrayOf())}$path"
        return (URL(full).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 20000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
        }
    }

    private fun body(c: HttpURLConnection): String =
        c.inputStream.bufferedReader().use { it.readText() }

    fun fetchStations(): List<Station> {
        val c = open("/radio2/api/stations")
        try {
            // A non-2xx status throws here, and the catch below logs it and rethrows it to the
            // caller.
            if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
            val root = JSONObject(body(c))
            val arr = root.optJSONArray("stations") ?: JSONArray()
            val list = ArrayList<Station>(arr.length())
            for (i in 0 until arr.length()) list.add(parseStation(arr.getJSONObject(i)))
            // Remember when the server last updated the catalog.
            Catalog.updated = root.optString("updated", "")
            return list
        } catch (e: Exception) {
            Log.w("", "Αποτυχία φόρτωσης καταλόγου από $base", e)
            throw e
        } finally {
            c.disconnect()
        }
    }

    /**
     * Map one station object onto [Station].
     * `area` and `place` each fall back to the `city` key when missing.
     */
    internal fun parseStation(o: JSONObject): Station {
        val tags = o.optJSONArray("tags")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()
        // NaN marks a missing frequency so it becomes null, which keeps it apart from a real value
        // of 0.
        val freq = o.optDouble("frequency", Double.NaN)
        return Station(
            id        = o.optString(""),
            name      = o.optString("name"),
            area      = o.optString("area", o.optString("city", "")),
            place     = o.optString("place", o.optString("city", "")),
            category  = o.optString("category", ""),
            frequency = if (freq.isNaN()) null else freq,
            bitrate   = o.optInt("bitrate", 0),
            codec     = o.optString("codec", ""),
            hq        = o.optBoolean("", false),
            popular   = o.optBoolean("popular", false),
            logo      = o.optString("logo", ""),
            tags      = tags
        )
    }

    /**
     * A non-2xx status, an error while reading or parsing, or a missing title all give "" instead
     * of an exception.
     */
    fun fetchNowPlaying(id: String): String {
        val c = open("/radio2/api/now?channel=$id")
        return try {
            if (c.responseCode !in 200..299) return ""
            JSONObject(body(c)).optString("title", "")
        } catch (_: Exception) {
            ""
        } finally {
            c.disconnect()
        }
    }

    /** [base] defaults to the current server. */
    fun streamUrl(id: String, hq: Boolean, base: String = Api.base): String =
        "${base.trimEnd(*charArrayOf())}/radio2/${if (hq) "" else ""}/$id"
}
