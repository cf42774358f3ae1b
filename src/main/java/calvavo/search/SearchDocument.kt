package calvavo.search

/** What a search term is matched against for one weapon, wing or hull mod. */
internal data class SearchDocument(
    val name: String,
    val maker: String,
    val modName: String,
    val modId: String,
    val tags: Set<String>
)
