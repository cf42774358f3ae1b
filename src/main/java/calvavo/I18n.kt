/*
 * The mod's UI text. reload picks the locale from the language setting ("Auto" follows the
 * system locale) and reads that language's key,text catalogue through CsvCatalog, with the
 * English catalogue beneath it for keys the language lacks. text fills {name} placeholders from
 * the given pairs; an unknown key shows the key itself.
 */
package calvavo

import com.fs.starfarer.api.Global
import java.util.Locale

object I18n {
    private val languages = mapOf("English" to "en", "Chinese" to "zh")

    var locale = "en"
        private set
    private var strings: Map<String, String> = emptyMap()
    private var fallback: Map<String, String> = emptyMap()

    fun reload(language: String) {
        locale = languages[language]
            ?: Locale.getDefault().language.takeIf { it in languages.values } ?: "en"
        fallback = catalogue("en")
        // A language without a readable catalogue shows English.
        strings = if (locale == "en") fallback else runCatching { catalogue(locale) }.getOrDefault(fallback)
    }

    private fun catalogue(code: String): Map<String, String> =
        CsvCatalog.parse(Global.getSettings().loadText("data/strings/calvavo_$code.csv", RefitSettings.modID))

    fun text(key: String, vararg values: Pair<String, Any?>): String =
        values.fold(strings[key] ?: fallback[key] ?: key) { text, (name, value) ->
            text.replace("{$name}", value.toString())
        }
}
