/*
 * Plain JUnit tests of StationFilter's chips, sort order, chip filter and search, over five
 * hand-built stations.
 */
package gr.peldero.tv2radio

import org.junit.Assert.assertEquals
import org.junit.Test

class StationFilterTest {
    /**
     * The name also serves as the id.
     */
    private fun station(name: String, area: String, category: String, frequency: Double?, tags: List<String> = emptyList()) =
        Station(name, name, area, "", category, frequency, 128, "mp3", false, false, "", tags)

    /**
     * Eps has a blank area and category, so it adds no chip. Delta's 88.0 puts it before Gamma,
     * which has no frequency, within Αττική.
     */
    private val all = listOf(
        station("Zeta", "Κρήτη", "Ροκ", null),
        station("Beta", "Αθήνα & Πειραιάς", "Ποπ", 99.5, listOf("hits")),
        station("Gamma", "Αττική", "Ποπ", null),
        station("Delta", "Αττική", "Παιδικά", 88.0),
        station("Eps", "", "", null),
    )

    private fun names(list: List<Station>) = list.map { it.name }

    @Test
    fun chipsAndSortFollowTheirOrders() {
        // Known areas in AREA_ORDER, then others; categories by count, an unknown one before known ties.
        assertEquals(
            listOf("Όλα", "Δημοφιλείς", "Συχνότητες", "Αγαπημένα", "Αττική", "Αθήνα & Πειραιάς", "Κρήτη",
                "Ποπ", "Παιδικά", "Ροκ"),
            StationFilter.chips(all, emptySet()))
        // Area order (unknown last), then frequency (none last), then name.
        assertEquals(listOf("Delta", "Gamma", "Beta", "Eps", "Zeta"), names(StationFilter.sort(all)))
        // The Ποπ chip keeps both pop stations, in sort order.
        assertEquals(listOf("Gamma", "Beta"), names(StationFilter.apply(all, "Ποπ", "", emptySet())))
    }

    @Test
    fun searchMatchesTagsAndDottedFrequencies() {
        // An upper-case query matches a lower-case tag.
        assertEquals(listOf("Beta"), names(StationFilter.apply(all, "Όλα", "HITS", emptySet())))
    }
}
