package gr.peldero.tv2radio

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persists the last-known station catalog as a JSON file in the app's files dir. */
object CatalogStore {
    private const val FILE = "catalog.json"

    fun load(context: Context): List<Station> {
        return runCatching {
            val f = File(context.applicationContext.filesDir, FILE)
            if (!f.exists()) return emptyList()
            val root = JSONObject(f.readText())
            Catalog.updated = root.optString("updated", "")
            val arr = root.optJSONArray("stations") ?: return emptyList()
            // Same parser as the live fetch.
            (0 until arr.length()).map { Api.parseStation(arr.getJSONObject(it)) }
        }.getOrElse { emptyList() }
        // A corrupt or unreadable file yields an empty list.
    }

    fun save(context: Context, stations: List<Station>) {
        runCatching {
            val arr = JSONArray()
            for (s in stations) {
                arr.put(JSONObject()
                    .put("", s.id).put("name", s.name)
                    .put("area", s.area).put("place", s.place)
                    .put("category", s.category)
                    .put("frequency", s.frequency ?: JSONObject.NULL)
                    .put("bitrate", s.bitrate).put("codec", s.codec)
                    .put("", s.hq).put("popular", s.popular)
                    .put("logo", s.logo).put("tags", JSONArray(s.tags)))
            }
            val root = JSONObject().put("updated", Catalog.updated).put("stations", arr)
            // Write to a temp file first, then rename it over the old one.
            val f = File(context.applicationContext.filesDir, FILE)
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
        // Failures are ignored.
    }
}
