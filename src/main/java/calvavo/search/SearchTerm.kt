package calvavo.search

/** One term of a query: literal when quoted, excluded when it led with '-'. */
internal data class SearchTerm(
    val text: String,
    val field: SearchField,
    val literal: Boolean,
    val excluded: Boolean
)
