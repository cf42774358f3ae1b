/*
 * Matches weapon tag ids against a search term, where each id's aliases are the id itself plus its
 * localized text split on '|'. values() rebuilds that alias map whenever the locale changes or the
 * map is empty, and clears the result cache at the same time. matchingIds caches its results per
 * normalized term and literal flag, and both matches and suggestions read through that cache.
 * displaySuggestion separately turns a tag id into a '#'-prefixed localized label.
 */
package calvavo.search

import calvavo.I18n
import calvavo.SearchMatcher

object SearchTags {
	private val keys = linkedMapOf(
		"ballistic" to "search.tag.ballistic",
		"energy" to "search.tag.energy",
		"missile" to "search.tag.missile",
		"kinetic" to "search.tag.kinetic",
		"high_explosive" to "search.tag.highExplosive",
		"fragmentation" to "search.tag.fragmentation",
		"beam" to "search.tag.beam",
		"projectile" to "search.tag.projectile",
		"point_defense" to "search.tag.pointDefense",
		"non_pd" to "search.tag.nonPd",
		"limited_ammo" to "search.tag.limitedAmmo",
		"unlimited_ammo" to "search.tag.unlimitedAmmo",
		"favorite" to "search.tag.favorite",
	)
	private var language = ""
	private var aliases: Map<String, List<String>> = emptyMap()
	/**
	 * Cached results, keyed by normalized term and literal flag; values() empties this cache on a
	 * locale change, so stale translations are never served.
	 */
	private val resolved = LinkedHashMap<Pair<String, Boolean>, Set<String>>()

	private fun values(): Map<String, List<String>> {
		// The isEmpty check forces the first build even while the locale still equals the initial
		// empty string.
		if (language != I18n.locale || aliases.isEmpty()) {
			aliases = keys.mapValues { (id, key) -> listOf(id) + I18n.text(key).split('|') }
			language = I18n.locale
			resolved.clear()
		}
		return aliases
	}

	private fun matchingIds(term: String, literal: Boolean): Set<String> {
		val all = values()
		val key = SearchMatcher.normalize(term) to literal
		return resolved.getOrPut(key) {
			// The cache is kept bounded by dropping every entry once it reaches 256, rather than
			// evicting the oldest.
			if (resolved.size >= 256) resolved.clear()
			// Exact alias hits take priority, so if one tag's alias equals the term, tags that
			// only partially match are left out of the result.
			val exact = all.filterValues { names -> names.any { SearchMatcher.exact(term, it, literal) } }.keys
			// The looser SearchMatcher.matches pass runs only when no alias matched exactly.
			exact.ifEmpty { all.filterValues { names -> names.any { SearchMatcher.matches(term, it, literal) } }.keys }.toSet()
		}
	}

	fun matches(id: String, term: String, literal: Boolean): Boolean = matchingIds(term, literal).contains(id)

	fun knows(id: String): Boolean = keys.containsKey(id)

	fun displaySuggestion(query: String): String = "#" + when (query.removePrefix("#")) {
		"ballistic" -> I18n.text("weaponType.ballistic")
		"energy" -> I18n.text("weaponType.energy")
		"missile" -> I18n.text("weaponType.missile")
		"kinetic" -> I18n.text("damage.kinetic")
		"high_explosive" -> I18n.text("damage.highExplosive")
		"fragmentation" -> I18n.text("damage.fragmentation")
		"beam" -> I18n.text("firing.beam")
		"projectile" -> I18n.text("firing.projectile")
		"point_defense" -> I18n.text("defense.pd")
		"non_pd" -> I18n.text("defense.nonPd")
		"limited_ammo" -> I18n.text("ammo.limited")
		"unlimited_ammo" -> I18n.text("ammo.unlimited")
		"favorite" -> I18n.text("favorites.add")
		else -> query.removePrefix("#")
	}

	fun suggestions(term: String): List<String> = matchingIds(term, false).map { "#$it" }
}
