/*
 * Maps text roles to font paths, then measures and truncates text in those fonts. load fills fonts
 * from properties files, so until it runs, font returns defaultFont for every role. Roles missing
 * from defaults always get defaultFont. apply, measure and fit all resolve their font through
 * font.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Properties

object Typography {
    /**
     * These keys set which roles load resolves. Each role's 14 is used when its $role.size
     * property is missing or not an integer.
     */
    private val defaults = mapOf(
        "heading" to 14,
        "button" to 14,
        "body" to 14,
        "search" to 14,
        "tree" to 14,
        "tooltip" to 14
    )

    private const val HEADLESS_FALLBACK = "graphics/fonts/victor14.fnt"

    private var defaultFont = HEADLESS_FALLBACK
    private var fonts: Map<String, String> = emptyMap()

    fun resource(template: String, size: Int): String {
        // Sizes outside 8 to 48 are clamped, so template "x{size}.fnt" with size 60 becomes
        // "x48.fnt".
        val clamped = size.coerceIn(8, 48)
        return template.replace("{size}", clamped.toString())
    }

    fun font(role: String): String = fonts[role] ?: defaultFont

    fun apply(tip: TooltipMakerAPI, role: String = "body") {
        tip.setParaFont(font(role))
    }

    /**
     * Builds a throwaway 1×1 panel and paragraph on every call. Any exception falls back to the
     * length estimate below.
     */
    fun measure(text: String, role: String = "body"): Float = try {
        val panel = Global.getSettings().createCustom(1f, 1f, null)
        val tip = panel.createUIElement(1f, 1f, false)
        apply(tip, role)
        tip.addPara(text, 0f).computeTextWidth(text)
    } catch (_: Throwable) {
        // Estimate 8px per character when the text cannot be measured.
        text.length * 8f
    }

    fun fit(text: String, maxWidth: Float, role: String = "body"): String {
        if (maxWidth <= 0f || measure(text, role) <= maxWidth) return text
        var end = text.length
        // Drops one character at a time until the text plus an ellipsis fits. Under the 8px
        // estimate, "abcdef" at width 40 becomes "abcd…", which is 5 × 8 = 40.
        while (end > 0 && measure(text.substring(0, end) + '\u2026', role) > maxWidth) end--
        return if (end <= 0) "" else text.substring(0, end) + '\u2026'
    }

    // Load bundled and mod-file overrides, then resolve each role's font, falling back to the
    // default font when the configured one is missing, unsafe or fails to load.
    fun load() {
        val path = "data/config/calvavo_typography.properties"
        val properties = Properties()
        try {
            Typography::class.java.getResourceAsStream("/$path")?.let { input ->
                InputStreamReader(input, Charsets.UTF_8).use(properties::load)
            }
        } catch (_: Throwable) { }
        // This source is read second, so its keys override the same keys from the bundled
        // resource. Either source may be absent.
        try {
            val external = Global.getSettings().loadText(path, "calvavo")
            StringReader(external).use(properties::load)
        } catch (_: Throwable) { }

        defaultFont = try {
            Global.getSettings().getString("defaultFont")?.takeIf(String::isNotBlank) ?: HEADLESS_FALLBACK
        } catch (_: Throwable) { HEADLESS_FALLBACK }

        fonts = defaults.mapValues { (role, fallbackSize) ->
            val size = properties.getProperty("$role.size")?.toIntOrNull() ?: fallbackSize
            val configured = properties.getProperty("$role.font")?.trim()
            val path = configured?.takeIf(String::isNotBlank)?.let { resource(it, size) } ?: defaultFont
            // Because && short-circuits, a path containing ".." or not ending in .fnt is rejected
            // before loadFont is ever called.
            val safe = path.startsWith("graphics/fonts/") && path.endsWith(".fnt") && ".." !in path &&
                try { Global.getSettings().loadFont(path); true } catch (_: Throwable) { false }
            if (safe) path else defaultFont
        }
    }
}
