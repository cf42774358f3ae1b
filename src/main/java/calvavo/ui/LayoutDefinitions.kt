/*
 * Holds the refit UI's layout tuning values as mutable fields with built-in defaults, and rebuilds
 * them from properties files. load() picks a preset and resets the density and picker group. It
 * then layers the defaults file, the preset's own file (skipped for USER) and the user file
 * through applyProperties, so a later file wins key by key. normalize() runs last: it replaces
 * non-finite numbers, clamps each numeric field into a fixed range, and restores unknown keyword
 * strings and malformed colours to their defaults. The object is a single shared instance, so its
 * fields keep the latest load's values until the next load.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import calvavo.RefitSettings

/**
 * Fields are public vars, so callers may assign them directly and then call normalize() again to
 * re-clamp them.
 */
object LayoutDefinitions {
    /** 16:9 reference box for the layout-wide scale. */
    var scaleReferenceWidth = 1600f
    var scaleReferenceHeight = 900f
    /** Inclusive boundaries for the computed layout-wide scale. */
    var minimumScale = 0.8f
    var maximumScale = 1.25f
    /** Inclusive sidebar padding boundaries. */
    var sidebarPaddingMin = 4f
    var sidebarPaddingMax = 18f
    /**
     * normalize() keeps this trio ordered: min is at least 80, max at least min, and preferred is
     * clamped between them. For example, min 300 with max 250 ends as 300, 300, 300.
     */
    var pickerSidebarPreferredWidth = 272f
    var pickerSidebarMinWidth = 180f
    var pickerSidebarMaxWidth = 320f
    /**
     * normalize() bounds the ratio to 0.01..0.08, raises the min to at least 12 and raises the max
     * to at least the min.
     */
    var controlHeightRatio = 0.028f
    var controlMinHeight = 22f
    var controlMaxHeight = 32f
    var layoutGutterWidthRatio = 0.008f
    var layoutGutterMinWidth = 6f
    var layoutGutterMaxWidth = 16f
    var bottomSafeAreaHeightRatio = 0.053f
    var bottomSafeAreaMinHeight = 36f
    var bottomSafeAreaMaxHeight = 64f
    var compactBreakpointHeight = 820f
    /** Default layout grouping and spacing values. */
    var sidebarPadding = 8f
    var groupGap = 5f
    /**
     * After normalize() only auto, comfortable or compact remain, compared after trimming and
     * lowercasing, so " Compact " becomes compact and anything unknown becomes auto.
     */
    var uiDensity = "auto"
    var comfortableButtonGap = 3f
    var compactButtonGap = 0f
    var comfortableSectionHeadingsVisible = true
    var compactSectionHeadingsVisible = false
    /**
     * Only icon or text survive normalize(); any other text, after trim and lowercase, reverts to
     * icon.
     */
    var compactDamagePresentation = "icon"
    var damageIconButtonSize = 20f
    /**
     * Clamped to 1..4 by normalize(); as an Int it needs no finiteness check.
     */
    var damageGridColumns = 4
    var pickerHeightRatio = 0.86f
    var pickerMaximumHeightRatio = 0.92f
    var pickerContentBottomPadding = 8f
    var pickerRightSafeAreaWidth = 6f
    /**
     * Set only by load(), to the normalized preset name. It stays NORMAL if load() has never run
     * or returned early because the defaults file was missing.
     */
    var activeLayoutPreset = "NORMAL"; private set
    /** Result-list composition defaults. */
    var contentGap = 8f
    var popupGap = 2f
    var resultItemWidthScale = 0.86f
    var resultColumnMinWidth = 280f
    var altStyleWeaponResultWidthScale = 1f
    var altStyleWingResultWidthScale = 1f
    var resultColumnGap = 8f
    var hullModListPreferredWidth = 736f
    var hullModListMinWidth = 520f
    var hullModListMaxWidth = 1000f
    var hullModListGrowWeight = 1f
    var hullModSidebarPreferredWidth = 272f
    var hullModSidebarMinWidth = 180f
    var hullModSidebarMaxWidth = 360f
    var hullModTypeMinRows = 4
    var hullModTypeMaxHeightRatio = 0.35f
    var hullModMarkInset = 2f
    var hullModMarkWidth = 4f
    var hullModMarkHeightRatio = 0.78f
    var hullModMarkIdleAlpha = 0.92f
    var hullModMarkHoverBrightness = 1.15f
    /**
     * Six hex digits with no '#'. normalize() strips one leading '#', uppercases, and reverts
     * malformed text such as FFF to these literals.
     */
    var hullModMarkFavoriteColor = "FFB833"
    var hullModMarkBlacklistColor = "DB4A4A"
    /** Section-heading spacing values. */
    var sectionHeadingHeight = 20f
    var headingContentGap = 5f
    var weaponAdvancedSectionMinHeight = 150f
    var sourceTreeChildIndent = 4
    var sourceTreeTooltipWidth = 360f
    var sourceTreeBottomPadding = 1f
    var sidebarGap = 5f
    var sourceTreeGrowWeight = 0f
    var sidebarScrollbarGutter = 12f
    var sidebarScrollContentInset = 5f
    var nativeControlHorizontalInset = 5f
    var buttonLabelReservedWidth = 12f
    /**
     * The wing flags are neither reset by load() nor touched by normalize(), so only a properties
     * file containing strict true or false changes them.
     */
    var wingRoleSectionVisible = true
    var wingDamageSectionVisible = true
    var wingMannedSectionVisible = true

    /**
     * Returns the fallback for NaN and both infinities, so a parsed NaN or Infinity never reaches
     * the clamps below.
     */
    private fun finite(value: Float, fallback: Float) =
        if (value.isFinite()) value else fallback

    /**
     * Each float goes through finite() with its default and then a clamp. Later lines read fields
     * already normalized above, so statement order matters: each min is fixed before its max is
     * raised to it. Several coerceIn ranges also rely on an earlier clamp to stay non-empty,
     * because coerceIn throws when its lower bound exceeds its upper.
     */
    fun normalize() {
        scaleReferenceWidth = finite(scaleReferenceWidth, 1600f).coerceAtLeast(400f)
        scaleReferenceHeight = finite(scaleReferenceHeight, 900f).coerceAtLeast(300f)
        minimumScale = finite(minimumScale, 0.8f).coerceIn(0.4f, 2f)
        // The max is only raised, never capped, so min 1.5 with max 1.0 gives 1.5 for both.
        maximumScale = finite(maximumScale, 1.25f).coerceAtLeast(minimumScale)
        sidebarPaddingMin = finite(sidebarPaddingMin, 4f).coerceIn(0f, 20f)
        sidebarPaddingMax = finite(sidebarPaddingMax, 18f).coerceAtLeast(sidebarPaddingMin)
        pickerSidebarPreferredWidth = finite(pickerSidebarPreferredWidth, 272f).coerceAtLeast(80f)
        pickerSidebarMinWidth = finite(pickerSidebarMinWidth, 180f).coerceAtLeast(80f)
        pickerSidebarMaxWidth = finite(pickerSidebarMaxWidth, 320f).coerceAtLeast(pickerSidebarMinWidth)
        // Preferred is clamped only after both bounds are settled, so it always lies inside them.
        pickerSidebarPreferredWidth = pickerSidebarPreferredWidth.coerceIn(pickerSidebarMinWidth, pickerSidebarMaxWidth)
        controlHeightRatio = finite(controlHeightRatio, 0.028f).coerceIn(0.01f, 0.08f)
        controlMinHeight = finite(controlMinHeight, 22f).coerceAtLeast(12f)
        controlMaxHeight = finite(controlMaxHeight, 32f).coerceAtLeast(controlMinHeight)
        layoutGutterWidthRatio = finite(layoutGutterWidthRatio, 0.008f).coerceIn(0f, 0.04f)
        layoutGutterMinWidth = finite(layoutGutterMinWidth, 6f).coerceAtLeast(0f)
        layoutGutterMaxWidth = finite(layoutGutterMaxWidth, 16f).coerceAtLeast(layoutGutterMinWidth)
        bottomSafeAreaHeightRatio = finite(bottomSafeAreaHeightRatio, 0.053f).coerceIn(0f, 0.2f)
        bottomSafeAreaMinHeight = finite(bottomSafeAreaMinHeight, 36f).coerceAtLeast(0f)
        bottomSafeAreaMaxHeight = finite(bottomSafeAreaMaxHeight, 64f).coerceAtLeast(bottomSafeAreaMinHeight)
        compactBreakpointHeight = finite(compactBreakpointHeight, 820f).coerceAtLeast(240f)
        sidebarPadding = finite(sidebarPadding, 8f).coerceIn(0f, 40f)
        groupGap = finite(groupGap, 5f).coerceIn(0f, 40f)
        uiDensity = uiDensity.trim().lowercase().takeIf {
            it in setOf("auto", "comfortable", "compact")
        } ?: "auto"
        comfortableButtonGap = finite(comfortableButtonGap, 3f).coerceIn(0f, 40f)
        compactButtonGap = finite(compactButtonGap, 0f).coerceIn(0f, 40f)
        compactDamagePresentation = compactDamagePresentation.trim().lowercase().takeIf {
            it == "icon" || it == "text"
        } ?: "icon"
        damageIconButtonSize = finite(damageIconButtonSize, 20f).coerceIn(8f, 40f)
        damageGridColumns = damageGridColumns.coerceIn(1, 4)
        pickerHeightRatio = finite(pickerHeightRatio, 0.86f).coerceIn(0.4f, 1f)
        // The lower bound is the already clamped pickerHeightRatio (at most 1), so the range is
        // never empty; a height ratio of 0.9 with a maximum of 0.8 yields 0.9.
        pickerMaximumHeightRatio = finite(pickerMaximumHeightRatio, 0.92f).coerceIn(pickerHeightRatio, 1f)
        pickerContentBottomPadding = finite(pickerContentBottomPadding, 8f).coerceIn(0f, 40f)
        pickerRightSafeAreaWidth = finite(pickerRightSafeAreaWidth, 6f).coerceIn(0f, 20f)
        contentGap = finite(contentGap, 8f).coerceIn(0f, 40f)
        popupGap = finite(popupGap, 2f).coerceIn(0f, 20f)
        resultItemWidthScale = finite(resultItemWidthScale, 0.86f).coerceIn(0.4f, 1.2f)
        resultColumnMinWidth = finite(resultColumnMinWidth, 280f).coerceIn(120f, 800f)
        altStyleWeaponResultWidthScale = finite(altStyleWeaponResultWidthScale, 1f).coerceIn(0.4f, 1.2f)
        altStyleWingResultWidthScale = finite(altStyleWingResultWidthScale, 1f).coerceIn(0.4f, 1.2f)
        hullModListPreferredWidth = finite(hullModListPreferredWidth, 736f).coerceAtLeast(300f)
        hullModListMinWidth = finite(hullModListMinWidth, 520f).coerceIn(300f, 1200f)
        // The min is capped at 1200, below the 1600 ceiling, so this range is always valid; a min
        // of 1400 with a max of 1000 gives a max of 1400.
        hullModListMaxWidth = finite(hullModListMaxWidth, 1000f).coerceIn(hullModListMinWidth, 1600f)
        hullModListPreferredWidth = hullModListPreferredWidth.coerceIn(hullModListMinWidth, hullModListMaxWidth)
        hullModListGrowWeight = finite(hullModListGrowWeight, 1f).coerceIn(0f, 10f)
        hullModSidebarPreferredWidth = finite(hullModSidebarPreferredWidth, 272f).coerceAtLeast(80f)
        hullModSidebarMinWidth = finite(hullModSidebarMinWidth, 180f).coerceAtLeast(80f)
        hullModSidebarMaxWidth = finite(hullModSidebarMaxWidth, 360f).coerceAtLeast(hullModSidebarMinWidth)
        hullModSidebarPreferredWidth = hullModSidebarPreferredWidth.coerceIn(hullModSidebarMinWidth, hullModSidebarMaxWidth)
        // Int fields skip finite(), since they cannot be NaN or infinite.
        hullModTypeMinRows = hullModTypeMinRows.coerceIn(1, 12)
        hullModTypeMaxHeightRatio = finite(hullModTypeMaxHeightRatio, 0.35f).coerceIn(0.1f, 0.8f)
        hullModMarkInset = finite(hullModMarkInset, 2f).coerceIn(0f, 12f)
        hullModMarkWidth = finite(hullModMarkWidth, 4f).coerceIn(1f, 12f)
        hullModMarkHeightRatio = finite(hullModMarkHeightRatio, 0.78f).coerceIn(0.1f, 1f)
        hullModMarkIdleAlpha = finite(hullModMarkIdleAlpha, 0.92f).coerceIn(0f, 1f)
        hullModMarkHoverBrightness = finite(hullModMarkHoverBrightness, 1.15f).coerceIn(1f, 2f)
        hullModMarkFavoriteColor = color(hullModMarkFavoriteColor, "FFB833")
        hullModMarkBlacklistColor = color(hullModMarkBlacklistColor, "DB4A4A")
        resultColumnGap = finite(resultColumnGap, 8f).coerceIn(0f, 40f)
        // The lower clamp equals the default, so headings can be made taller but never shorter
        // than 20.
        sectionHeadingHeight = finite(sectionHeadingHeight, 20f).coerceIn(20f, 40f)
        headingContentGap = finite(headingContentGap, 5f).coerceIn(0f, 20f)
        weaponAdvancedSectionMinHeight = finite(weaponAdvancedSectionMinHeight, 150f).coerceIn(0f, 600f)
        sourceTreeChildIndent = sourceTreeChildIndent.coerceIn(0, 12)
        sourceTreeTooltipWidth = finite(sourceTreeTooltipWidth, 360f).coerceIn(80f, 800f)
        sourceTreeBottomPadding = finite(sourceTreeBottomPadding, 1f).coerceIn(0f, 8f)
        sidebarGap = finite(sidebarGap, 5f).coerceIn(0f, 40f)
        sourceTreeGrowWeight = finite(sourceTreeGrowWeight, 0f).coerceIn(0f, 10f)
        sidebarScrollbarGutter = finite(sidebarScrollbarGutter, 12f).coerceIn(0f, 40f)
        sidebarScrollContentInset = finite(sidebarScrollContentInset, 5f).coerceIn(0f, 30f)
        nativeControlHorizontalInset = finite(nativeControlHorizontalInset, 5f).coerceIn(0f, 20f)
        buttonLabelReservedWidth = finite(buttonLabelReservedWidth, 12f).coerceIn(0f, 60f)
    }

    /**
     * Returns the first source that opens: the game settings loader under the calvavo mod id,
     * then a path relative to the working directory, then the classpath. runCatching swallows
     * failures of the first two, and the classpath lookup yields null when the resource is absent.
     * Null means no source was found.
     */
    private fun propsOf(name: String): Properties? {
        val stream =
            runCatching {
                ByteArrayInputStream(
                    Global.getSettings()
                        .loadText("data/config/$name", "calvavo")
                        .toByteArray(Charsets.UTF_8)
                )
            }.getOrNull()
                ?: runCatching { FileInputStream(File("data/config/$name")) }.getOrNull()
                ?: LayoutDefinitions::class.java.getResourceAsStream("/data/config/$name")
                ?: return null
        // use closes the stream even when load throws; the exception itself still reaches the
        // caller.
        return Properties().also { stream.use(it::load) }
    }

    /**
     * Without the defaults file it returns at once, leaving every field, activeLayoutPreset
     * included, as it was. A missing user file counts as an empty one.
     */
    fun load() {
        val defaults = propsOf("calvavo_layout_default.properties") ?: return
        val user = propsOf("calvavo_layout.properties") ?: Properties()
        // The preset comes from RefitSettings.layoutPreset unless it is blank, else from the user
        // file's layoutPreset key, else NORMAL. The result is trimmed and uppercased, and any name
        // outside the four falls back to NORMAL, so " compact" selects COMPACT and "wide" selects
        // NORMAL.
        val preset = (RefitSettings.layoutPreset.ifBlank {
            user.getProperty("layoutPreset")?.trim()?.uppercase() ?: "NORMAL"
        }).trim().uppercase().takeIf {
            it in setOf("NORMAL", "COMPACT", "ALTSTYLE", "USER")
        } ?: "NORMAL"
        activeLayoutPreset = preset
        // Only this group is reset to literals before layering. The other fields keep what a
        // previous load() or a direct assignment left, unless some file names them.
        uiDensity = "auto"
        comfortableButtonGap = 3f
        compactButtonGap = 0f
        comfortableSectionHeadingsVisible = true
        compactSectionHeadingsVisible = false
        compactDamagePresentation = "icon"
        damageIconButtonSize = 20f
        damageGridColumns = 4
        pickerHeightRatio = 0.86f
        pickerMaximumHeightRatio = 0.92f
        pickerContentBottomPadding = 8f
        pickerRightSafeAreaWidth = 6f
        applyProperties(defaults)
        // USER skips the preset file, so its layout is the defaults plus the user file alone. The
        // user file is applied afterwards for every preset, so its keys override both earlier
        // layers.
        if (preset != "USER") {
            val presetFile = when (preset) {
                "COMPACT" -> "calvavo_layout_compact.properties"
                "ALTSTYLE" -> "calvavo_layout_altstyle.properties"
                "USER" -> "calvavo_layout.properties"
                else -> "calvavo_layout_normal.properties"
            }
            // A missing preset file is skipped silently, leaving the defaults in place.
            propsOf(presetFile)?.let { applyProperties(it) }
        }
        applyProperties(user)
        // Runs last so that an out-of-range or non-finite value is clamped whichever layer
        // supplied it.
        normalize()
    }

    /**
     * Copies each recognized key into its field and leaves the field untouched when the key is
     * absent or its text does not parse, so each layer overrides only what it sets. String keys
     * are stored raw and cleaned up later by normalize(). The layoutPreset key is read only by
     * load().
     */
    private fun applyProperties(props: Properties) {
        props.getProperty("uiDensity")?.let { uiDensity = it }
        props.floatProperty("comfortableButtonGap")?.let { comfortableButtonGap = it }
        props.floatProperty("compactButtonGap")?.let { compactButtonGap = it }
        props.boolProperty("comfortableSectionHeadingsVisible")?.let { comfortableSectionHeadingsVisible = it }
        props.boolProperty("compactSectionHeadingsVisible")?.let { compactSectionHeadingsVisible = it }
        props.rawProperty("compactDamagePresentation")?.let { compactDamagePresentation = it }
        props.floatProperty("damageIconButtonSize")?.let { damageIconButtonSize = it }
        props.intProperty("damageGridColumns")?.let { damageGridColumns = it }
        props.floatProperty("pickerHeightRatio")?.let { pickerHeightRatio = it }
        props.floatProperty("pickerMaximumHeightRatio")?.let { pickerMaximumHeightRatio = it }
        props.floatProperty("pickerContentBottomPadding")?.let { pickerContentBottomPadding = it }
        props.floatProperty("pickerRightSafeAreaWidth")?.let { pickerRightSafeAreaWidth = it }
        props.floatProperty("scaleReferenceWidth")?.let { scaleReferenceWidth = it }
        props.floatProperty("scaleReferenceHeight")?.let { scaleReferenceHeight = it }
        props.floatProperty("minimumScale")?.let { minimumScale = it }
        props.floatProperty("maximumScale")?.let { maximumScale = it }
        props.floatProperty("sidebarPaddingMin")?.let { sidebarPaddingMin = it }
        props.floatProperty("sidebarPaddingMax")?.let { sidebarPaddingMax = it }
        props.floatProperty("pickerSidebarPreferredWidth")?.let { pickerSidebarPreferredWidth = it }
        props.floatProperty("pickerSidebarMinWidth")?.let { pickerSidebarMinWidth = it }
        props.floatProperty("pickerSidebarMaxWidth")?.let { pickerSidebarMaxWidth = it }
        props.floatProperty("controlHeightRatio")?.let { controlHeightRatio = it }
        props.floatProperty("controlMinHeight")?.let { controlMinHeight = it }
        props.floatProperty("controlMaxHeight")?.let { controlMaxHeight = it }
        props.floatProperty("layoutGutterWidthRatio")?.let { layoutGutterWidthRatio = it }
        props.floatProperty("layoutGutterMinWidth")?.let { layoutGutterMinWidth = it }
        props.floatProperty("layoutGutterMaxWidth")?.let { layoutGutterMaxWidth = it }
        props.floatProperty("bottomSafeAreaHeightRatio")?.let { bottomSafeAreaHeightRatio = it }
        props.floatProperty("bottomSafeAreaMinHeight")?.let { bottomSafeAreaMinHeight = it }
        props.floatProperty("bottomSafeAreaMaxHeight")?.let { bottomSafeAreaMaxHeight = it }
        props.floatProperty("compactBreakpointHeight")?.let { compactBreakpointHeight = it }
        props.floatProperty("sidebarPadding")?.let { sidebarPadding = it }
        props.floatProperty("groupGap")?.let { groupGap = it }
        props.floatProperty("contentGap")?.let { contentGap = it }
        props.floatProperty("popupGap")?.let { popupGap = it }
        props.floatProperty("resultItemWidthScale")?.let { resultItemWidthScale = it }
        props.floatProperty("resultColumnMinWidth")?.let { resultColumnMinWidth = it }
        props.floatProperty("resultColumnGap")?.let { resultColumnGap = it }
        props.floatProperty("altStyleWeaponResultWidthScale")?.let { altStyleWeaponResultWidthScale = it }
        props.floatProperty("altStyleWingResultWidthScale")?.let { altStyleWingResultWidthScale = it }
        props.floatProperty("hullModListPreferredWidth")?.let { hullModListPreferredWidth = it }
        props.floatProperty("hullModListMinWidth")?.let { hullModListMinWidth = it }
        props.floatProperty("hullModListMaxWidth")?.let { hullModListMaxWidth = it }
        props.floatProperty("hullModListGrowWeight")?.let { hullModListGrowWeight = it }
        props.floatProperty("hullModSidebarPreferredWidth")?.let { hullModSidebarPreferredWidth = it }
        props.floatProperty("hullModSidebarMinWidth")?.let { hullModSidebarMinWidth = it }
        props.floatProperty("hullModSidebarMaxWidth")?.let { hullModSidebarMaxWidth = it }
        props.intProperty("hullModTypeMinRows")?.let { hullModTypeMinRows = it }
        props.floatProperty("hullModTypeMaxHeightRatio")?.let { hullModTypeMaxHeightRatio = it }
        props.floatProperty("hullModMarkInset")?.let { hullModMarkInset = it }
        props.floatProperty("hullModMarkWidth")?.let { hullModMarkWidth = it }
        props.floatProperty("hullModMarkHeightRatio")?.let { hullModMarkHeightRatio = it }
        props.floatProperty("hullModMarkIdleAlpha")?.let { hullModMarkIdleAlpha = it }
        props.floatProperty("hullModMarkHoverBrightness")?.let { hullModMarkHoverBrightness = it }
        props.getProperty("hullModMarkFavoriteColor")?.let { hullModMarkFavoriteColor = it }
        props.getProperty("hullModMarkBlacklistColor")?.let { hullModMarkBlacklistColor = it }
        props.floatProperty("sectionHeadingHeight")?.let { sectionHeadingHeight = it }
        props.floatProperty("headingContentGap")?.let { headingContentGap = it }
        props.floatProperty("weaponAdvancedSectionMinHeight")?.let { weaponAdvancedSectionMinHeight = it }
        props.intProperty("sourceTreeChildIndent")?.let { sourceTreeChildIndent = it }
        props.floatProperty("sourceTreeTooltipWidth")?.let { sourceTreeTooltipWidth = it }
        props.floatProperty("sourceTreeBottomPadding")?.let { sourceTreeBottomPadding = it }
        props.floatProperty("sidebarGap")?.let { sidebarGap = it }
        props.floatProperty("sourceTreeGrowWeight")?.let { sourceTreeGrowWeight = it }
        props.floatProperty("sidebarScrollbarGutter")?.let { sidebarScrollbarGutter = it }
        props.floatProperty("sidebarScrollContentInset")?.let { sidebarScrollContentInset = it }
        props.floatProperty("nativeControlHorizontalInset")?.let { nativeControlHorizontalInset = it }
        props.floatProperty("buttonLabelReservedWidth")?.let { buttonLabelReservedWidth = it }
        props.boolProperty("wingRoleSectionVisible")?.let { wingRoleSectionVisible = it }
        props.boolProperty("wingDamageSectionVisible")?.let { wingDamageSectionVisible = it }
        props.boolProperty("wingMannedSectionVisible")?.let { wingMannedSectionVisible = it }
    }

    /**
     * Strips one leading '#', trims and uppercases, then requires exactly six hex digits: "#ffb833
     * " becomes FFB833, while FFB8 or GGGGGG returns the fallback.
     */
    private fun color(value: String, fallback: String): String {
        val normalized = value.trim().removePrefix("#").uppercase()
        return normalized.takeIf { it.matches(Regex("[0-9A-F]{6}")) } ?: fallback
    }

    private fun Properties.rawProperty(key: String) =
        getProperty(key)

    /**
     * Trims first, so " 12.5 " parses as 12.5; blank or non-numeric text yields null, which
     * applyProperties treats as absent.
     */
    private fun Properties.floatProperty(key: String) =
        rawProperty(key)?.trim()?.toFloatOrNull()

    private fun Properties.intProperty(key: String) =
        rawProperty(key)?.trim()?.toIntOrNull()

    /**
     * toBooleanStrictOrNull is case-sensitive, so only true or false count; True or yes yields
     * null and the field keeps its value.
     */
    private fun Properties.boolProperty(key: String) =
        rawProperty(key)?.trim()?.toBooleanStrictOrNull()
}
