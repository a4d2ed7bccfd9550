/*
 * Turns a station list into filter chip labels, narrows it by a selected chip and a search query,
 * and sorts the result. The labels that chips returns are the filter values apply expects: the
 * four special constants are matched first, and any other label is compared against each station's
 * area or category. After that, matches applies the query and sort orders the result. The object
 * keeps no mutable state, so calls can come in any order.
 */
package gr.peldero.tv2radio

import java.util.Locale

/**
 * Pure, framework-free filtering/sorting/search.
 */
object StationFilter {

    private const val ALL = "Όλα"
    private const val POPULAR = "Δημοφιλείς"
    private const val FREQUENCIES = "Συχνότητες"
    private const val FAVORITES = "Αγαπημένα"

    val AREA_ORDER = listOf("Αττική", "Εύβοια", "Αθήνα & Πειραιάς", "Λοιπή Ελλάδα")
    val CATEGORY_ORDER = listOf(
        "Εκκλησιαστικά", "Ειδήσεις", "Ελληνικά", "Ποπ", "Ροκ", "Dance & Electronic",
        "Παραδοσιακά", "Κλασική & Jazz", "Retro", "Χαλαρή", "Hip Hop & R&B", "Αθλητικά",
        "Άλλα", "Διαδικτυακά"
    )

    /** Chips: specials first, then areas, then categories present in the catalog. */
    fun chips(stations: List<Station>, @Suppress("UNUSED_PARAMETER") favorites: Set<String>): List<String> {
        val areas = stations.map { it.area }.filter { it.isNotBlank() }.distinct()
        val cats = stations.map { it.category }.filter { it.isNotBlank() }.distinct()
        // Areas listed in AREA_ORDER keep that sequence, and areas not in the list follow in
        // first-seen order; listed areas absent from the catalog are dropped.
        val areaChips = (AREA_ORDER + areas).distinct().filter { it in areas }
        val counts = stations.groupingBy { it.category }.eachCount()
        // Categories are sorted by station count, highest first, with ties broken by
        // CATEGORY_ORDER index; unlisted categories get index -1, so they come before listed ones
        // when counts tie.
        val catChips = (CATEGORY_ORDER + cats).distinct().filter { it in cats }
            .sortedWith(compareByDescending<String> { counts[it] ?: 0 }.thenBy { CATEGORY_ORDER.indexOf(it) })
        val specials = listOf(ALL, POPULAR, FREQUENCIES, FAVORITES)
        return specials + areaChips + catChips
    }

    /** Apply chip + search query, then sort. */
    fun apply(
        stations: List<Station>,
        filter: String,
        query: String,
        favorites: Set<String>
    ): List<Station> {
        // A label matching no special constant, area or category yields an empty list.
        var result = when (filter) {
            ALL -> stations
            POPULAR -> stations.filter { it.popular }
            FREQUENCIES -> stations.filter { it.frequency != null }
            FAVORITES -> stations.filter { it.id in favorites }
            else -> stations.filter { it.area == filter || it.category == filter }
        }
        // The query is trimmed and lowercased once, so matches compares it against lowercased
        // fields; a blank query skips text filtering.
        val q = query.trim().lowercase(Locale.getDefault())
        if (q.isNotEmpty()) {
            result = result.filter { matches(it, q) }
        }
        return sort(result)
    }

    /**
     * Unknown areas sort as index 99 and missing frequencies as 999.0, so for example 88.0 comes
     * before 101.5, which comes before stations without a frequency.
     */
    fun sort(list: List<Station>): List<Station> = list.sortedWith(
        compareBy(
            { AREA_ORDER.indexOf(it.area).let { i -> if (i < 0) 99 else i } },
            { it.frequency ?: 999.0 },
            { it.name.lowercase(Locale.getDefault()) }
        )
    )

    fun matches(s: Station, query: String): Boolean {
        if (s.name.lowercase(Locale.getDefault()).contains(query)) return true
        if (s.place.lowercase(Locale.getDefault()).contains(query)) return true
        if (s.area.lowercase(Locale.getDefault()).contains(query)) return true
        if (s.category.lowercase(Locale.getDefault()).contains(query)) return true
        if (s.tags.any { it.lowercase(Locale.getDefault()).contains(query) }) return true
        // Frequencies use one decimal with a dot regardless of device locale, so 88.0 matches the
        // query "88.0".
        val freq = s.frequency?.let { formatFrequency(it) }
        if (freq != null && freq.contains(query)) return true
        return false
    }

    fun formatFrequency(f: Double?): String? =
        f?.let { String.format(Locale.US, "%.1f", it) }

    /**
     * ALL, area and category labels share the generic message.
     */
    fun emptyMessage(filter: String): String = when (filter) {
        POPULAR -> "Δεν υπάρχουν δημοφιλείς σταθμοί"
        FAVORITES -> "Δεν έχεις αγαπημένους σταθμούς ακόμα"
        FREQUENCIES -> "Δεν υπάρχουν σταθμοί με συχνότητα"
        else -> "Δεν βρέθηκαν σταθμοί"
    }
}
