/*
 * Holds the picker layout schema that the UI resolves trees from, loaded from a JSON config file,
 * with a schema built in code as the default and the fallback. load reads the file through the
 * game settings, parses it with LayoutSchemaParser, and either installs the parsed schema or falls
 * back to the built-in one, keeping the errors and logging them. While the fallback is active,
 * resolve asks for the "NORMAL" preset whatever preset the caller names. The built-in schema holds
 * one tree per PickerKind in each of two styles, "NORMAL" and "ALTSTYLE", assembled by tree from
 * the groups and slot helpers.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import calvavo.RFDebugLog

object LayoutSchemaRegistry {
    private const val FILE_NAME = "calvavo_layout_tree.json"

    val builtInNormal: LayoutSchema by lazy(::createBuiltInNormal)
    /**
     * Starts as the built-in schema, so resolve works even if load is never called.
     */
    @Volatile var active: LayoutSchema = builtInNormal; private set
    @Volatile var lastErrors: List<LayoutSchemaError> = emptyList(); private set
    /**
     * Set only by a failed load and cleared by a successful one.
     */
    @Volatile private var fallbackToNormal = false

    fun resolve(preset: String, kind: PickerKind): PickerLayoutTree =
        active.resolve(if (fallbackToNormal) "NORMAL" else preset, kind)

    fun load() {
        // A failure to read the file, such as a missing file or malformed JSON, becomes a null
        // schema with one error at path "$", so the else branch below handles both reading and
        // parsing failures.
        val result = runCatching { Global.getSettings().loadJSON("data/config/$FILE_NAME", "calvavo") }
            .fold(
                onSuccess = { LayoutSchemaParser.parse(it) },
                onFailure = { LayoutSchemaResult(null, listOf(LayoutSchemaError("$", "could not load JSON: ${it.message}"))) },
            )
        // A schema that comes back together with any errors is still rejected, because valid needs
        // both a schema and an empty error list.
        if (result.valid) {
            active = result.schema!!
            lastErrors = emptyList()
            fallbackToNormal = false
        } else {
            active = builtInNormal
            lastErrors = result.errors
            fallbackToNormal = true
            // The log call is wrapped so that a logging failure cannot escape load after the
            // fallback state has been set.
            runCatching { RFDebugLog.event("layoutSchema", "fallback", mapOf("file" to FILE_NAME, "errors" to result.errors.map { "${it.path}: ${it.message}" })) }
        }
    }

    internal fun createBuiltInNormal(): LayoutSchema {
        val normal = PickerKind.entries.associateWith { tree(it, alternate = false) }
        val alternate = PickerKind.entries.associateWith { tree(it, alternate = true) }
        return LayoutSchema(version = 1, layouts = mapOf("NORMAL" to normal, "ALTSTYLE" to alternate))
    }

    private fun slot(prefix: String, name: String, slot: PickerSlot, size: LayoutSizeSpec = LayoutSizeSpec()) =
        LayoutConfigNode.Slot("$prefix.$name", slot, size)

    /**
     * Group ids take the form "<prefix>.filter.<name>". Headings are forced off in the alternate
     * style and left unset (null) in the normal style.
     */
    private fun group(prefix: String, name: String, slot: PickerSlot, columns: Int, heading: Boolean?) =
        LayoutConfigNode.Slot("$prefix.filter.$name", slot, LayoutSizeSpec(), columns = columns, heading = heading)

    /**
     * WEAPON gets weapon type and properties; every other kind gets wing type and manning. All
     * lists end with damage, range and source. Weapon properties use 6 columns in the alternate
     * style and 3 otherwise.
     */
    private fun groups(prefix: String, kind: PickerKind, alternate: Boolean): List<LayoutConfigNode> =
        if (kind == PickerKind.WEAPON) listOf(
            group(prefix, "availability", PickerSlot.AVAILABILITY, 3, if (alternate) false else null),
            group(prefix, "weaponType", PickerSlot.WEAPON_TYPE, 3, if (alternate) false else null),
            group(prefix, "properties", PickerSlot.WEAPON_PROPERTIES, if (alternate) 6 else 3, if (alternate) false else null),
            group(prefix, "damage", PickerSlot.DAMAGE_TYPE, 4, if (alternate) false else null),
            group(prefix, "range", PickerSlot.RANGE, 1, if (alternate) false else null),
            group(prefix, "source", PickerSlot.MOD_SOURCE, 1, if (alternate) false else null),
        ) else listOf(
            group(prefix, "availability", PickerSlot.AVAILABILITY, 3, if (alternate) false else null),
            group(prefix, "wingType", PickerSlot.WING_TYPE, 3, if (alternate) false else null),
            group(prefix, "manning", PickerSlot.MANNING, 2, if (alternate) false else null),
            group(prefix, "damage", PickerSlot.DAMAGE_TYPE, 4, if (alternate) false else null),
            group(prefix, "range", PickerSlot.RANGE, 1, if (alternate) false else null),
            group(prefix, "source", PickerSlot.MOD_SOURCE, 1, if (alternate) false else null),
        )

    private fun tree(kind: PickerKind, alternate: Boolean): PickerLayoutTree {
        val p = kind.name.lowercase()
        val railSize = LayoutSizeSpec(
            minWidth = LayoutMetricValue.Reference("picker.sidebar.minWidth"),
            preferredWidth = LayoutMetricValue.Reference("picker.sidebar.preferredWidth"),
            maxWidth = LayoutMetricValue.Reference("picker.sidebar.maxWidth"),
        )
        val flexible = LayoutSizeSpec(growWeight = 1f)
        val allGroups = groups(p, kind, alternate)
        // Source is split from the other groups because in the alternate style it is the only
        // group left in the rail.
        val source = allGroups.filterIsInstance<LayoutConfigNode.Slot>().filter { it.slot == PickerSlot.MOD_SOURCE }
        val fixedFlat = allGroups.filterIsInstance<LayoutConfigNode.Slot>().filter { it.slot != PickerSlot.MOD_SOURCE }
        // The alternate style puts damage and range side by side in one row.
        val fixed: List<LayoutConfigNode> = if (alternate) {
            val damage = fixedFlat.first { it.slot == PickerSlot.DAMAGE_TYPE }
            val range = fixedFlat.first { it.slot == PickerSlot.RANGE }
            // For an alternate weapon tree this gives availability, weaponType, properties, and
            // then one row holding damage and range.
            fixedFlat.filterNot { it.slot == PickerSlot.DAMAGE_TYPE || it.slot == PickerSlot.RANGE } +
                LayoutConfigNode.Row("$p.filter.damageRange", LayoutSizeSpec(), children = listOf(damage, range))
        } else {
            fixedFlat
        }
        // The normal rail holds all six groups; the alternate rail holds only source, and the rest
        // move into the fixed filters in the results column.
        val rail = LayoutConfigNode.Slot("$p.rail", PickerSlot.RAIL, railSize, children = if (alternate) source else allGroups)
        val results = LayoutConfigNode.Column(
            "$p.results",
            flexible,
            buildList {
                if (alternate) {
                    add(slot(p, "toolbar", PickerSlot.TOOLBAR))
                    add(
                        LayoutConfigNode.Slot(
                            "$p.fixed",
                            PickerSlot.FIXED_FILTERS,
                            LayoutSizeSpec(),
                            children = fixed,
                        ),
                    )
                }
                add(slot(p, "resultHeader", PickerSlot.RESULT_HEADER))
                add(slot(p, "resultList", PickerSlot.RESULT_LIST, flexible))
            },
        )
        val body = LayoutConfigNode.Row(
            "$p.body",
            LayoutSizeSpec(),
            children = if (alternate && kind == PickerKind.WING) listOf(results, rail) else listOf(rail, results),
        )
        val overlay = LayoutConfigNode.Overlay(
            "$p.overlay",
            LayoutSizeSpec(),
            children = listOf(slot(p, "detail", PickerSlot.DETAIL_OVERLAY)),
        )
        return PickerLayoutTree(
            id = "NORMAL:${kind.name}",
            root = LayoutConfigNode.Column(
                "$p.root",
                LayoutSizeSpec(),
                children = buildList {
                    // The normal style puts the toolbar across the top of the root, while the
                    // alternate style puts it inside the results column.
                    if (!alternate) add(slot(p, "toolbar", PickerSlot.TOOLBAR))
                    add(body)
                    add(overlay)
                },
            ),
        )
    }
}
