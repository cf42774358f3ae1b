package calvavo.search

/** The part of a document a term is matched against, chosen by its sigil. */
internal enum class SearchField { NAME, MAKER, MOD, TAG }
