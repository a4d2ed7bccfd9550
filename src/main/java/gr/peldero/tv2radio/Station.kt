package gr.peldero.tv2radio

/** One station of the catalog, as Api.parseStation reads it and CatalogStore.save writes it. */
data class Station(
    val id: String,
    val name: String,
    val area: String,
    val place: String,
    val category: String,
    val frequency: Double?,
    val bitrate: Int,
    val codec: String,
    val hq: Boolean,
    val popular: Boolean,
    val logo: String,
    val tags: List<String>,
)
