package gr.peldero.tv2radio

/** In-memory holder for the last-known station catalog. */
object Catalog {
    @Volatile var stations: List<Station> = emptyList()
    @Volatile var updated: String = ""
}
