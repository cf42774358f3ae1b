/*
 * Validates a JSON layout configuration for picker screens and turns it into a LayoutSchema,
 * collecting every problem as a path-tagged LayoutSchemaError instead of stopping at the first
 * one. The text overload parses JSON and hands the object to the object overload. That overload
 * walks both presets and every PickerKind, builds node trees through parseNode, parseNodeChildren,
 * parseSize and parseSizeMetric, then checks each tree with validateTree. All helpers append to
 * one errors list passed down the call chain. A schema is returned only when that list stays
 * empty; otherwise the result carries null and every error.
 */
package calvavo.ui

import java.util.Locale
import org.json.JSONObject

object LayoutSchemaParser {
    /**
     * Slots every layout tree must contain, whatever its kind; validateTree reports each one that
     * is absent.
     */
    private val requiredSlots = setOf(
        PickerSlot.TOOLBAR,
        PickerSlot.RESULT_HEADER,
        PickerSlot.RESULT_LIST,
        PickerSlot.RAIL,
        PickerSlot.DETAIL_OVERLAY,
    )
    /**
     * The only string values a size metric may hold; any other string is rejected as an unknown
     * reference.
     */
    private val metricReferences = setOf(
        "picker.sidebar.minWidth",
        "picker.sidebar.preferredWidth",
        "picker.sidebar.maxWidth",
    )

    /**
     * Malformed text never throws out of here; the exception message becomes a single error at
     * path "$" and the schema is null.
     */
    fun parse(text: String): LayoutSchemaResult = runCatching {
        JSONObject(text)
    }.fold(
        onSuccess = ::parse,
        onFailure = { error ->
            LayoutSchemaResult(
                null,
                listOf(LayoutSchemaError("$", "invalid JSON: ${error.message}")),
            )
        },
    )

    fun parse(root: JSONObject): LayoutSchemaResult {
        val errors = mutableListOf<LayoutSchemaError>()
        // A missing or non-numeric version falls back to -1, which fails the check like any value
        // other than 1.
        val version = root.optInt("version", -1)
        if (version != 1) errors += LayoutSchemaError("$.version", "supported version is 1")
        val layoutsJson = root.optJSONObject("layouts")
        // Parsing continues without layouts, so each preset and kind also reports its own
        // missing-object error.
        if (layoutsJson == null) errors += LayoutSchemaError("$.layouts", "object is required")

        val parsedLayouts = linkedMapOf<String, Map<PickerKind, PickerLayoutTree>>()
        // Preset names stay upper case as map keys and tree names, while JSON lookups use the
        // lowercase form, e.g. "ALTSTYLE" is read from "altstyle".
        listOf("NORMAL", "ALTSTYLE").forEach { preset ->
            val presetKey = preset.lowercase(Locale.ROOT)
            val presetJson = layoutsJson?.optJSONObject(presetKey)
            val kinds = linkedMapOf<PickerKind, PickerLayoutTree>()
            if (presetJson == null) errors += LayoutSchemaError("$.layouts.$presetKey", "object is required")
            PickerKind.values().forEach { kind ->
                val kindKey = kind.name.lowercase(Locale.ROOT)
                val kindPath = "$.layouts.$presetKey.$kindKey"
                val kindJson = presetJson?.optJSONObject(kindKey)
                if (kindJson == null) {
                    errors += LayoutSchemaError(kindPath, "layout is required")
                    // Skips only this kind; the remaining kinds are still parsed so their errors
                    // are collected too.
                    return@forEach
                }
                val treePath = "$kindPath.root"
                // The kind object itself is the root node, although its errors are reported under
                // a ".root" path.
                val node = parseNode(kindJson, treePath, errors)
                if (node != null) {
                    // The tree name joins preset and kind, e.g. "NORMAL:WEAPON"; structural
                    // validation runs only when the root node parsed.
                    kinds[kind] = PickerLayoutTree("$preset:${kind.name}", node)
                    validateTree(node, kindPath, kind, errors)
                }
            }
            // A preset with no parsed kinds is left out of the map.
            if (kinds.isNotEmpty()) parsedLayouts[preset] = kinds.toMap()
        }
        return if (errors.isEmpty()) LayoutSchemaResult(LayoutSchema(version, parsedLayouts.toMap()), emptyList()) else LayoutSchemaResult(null, errors.toList())
    }

    private fun parseNode(
        json: JSONObject,
        path: String,
        errors: MutableList<LayoutSchemaError>,
    ): LayoutConfigNode? {
        // Type matching ignores case and surrounding spaces; a missing type becomes empty and
        // falls into the unknown-type branch.
        val type = json.optString("type", "").trim().lowercase(Locale.ROOT)
        val id = json.optString("id", "").trim()
        // An empty id is reported but the node is still built, so validateTree may also flag a
        // second empty id as a duplicate.
        if (id.isEmpty()) errors += LayoutSchemaError("$path.id", "non-empty id is required")
        val size = parseSize(json.optJSONObject("size"), "$path.size", errors)
        return when (type) {
            "column" -> LayoutConfigNode.Column(id, size, parseNodeChildren(json, errors, path))
            "row" -> LayoutConfigNode.Row(id, size, parseNodeChildren(json, errors, path))
            "grid" -> {
                // Columns default to 0 when absent, so omitting them is an error; the node is
                // still returned with the invalid count.
                val columns = json.optInt("columns", 0)
                if (columns < 1) errors += LayoutSchemaError("$path.columns", "must be at least 1")
                LayoutConfigNode.Grid(id, columns, size, parseNodeChildren(json, errors, path))
            }
            "scroll" -> LayoutConfigNode.Scroll(id, size, parseNodeChildren(json, errors, path))
            "overlay" -> LayoutConfigNode.Overlay(id, size, parseNodeChildren(json, errors, path))
            "slot" -> {
                // Slot names match PickerSlot enum names after trimming and upper-casing, e.g. "
                // rail " matches RAIL.
                val slotName = json.optString("slot", "").trim().uppercase(Locale.ROOT)
                val slot = PickerSlot.values().firstOrNull { it.name == slotName }
                if (slot == null) {
                    errors += LayoutSchemaError("$path.slot", "unknown slot '$slotName'")
                    null
                } else {
                    // Columns and heading stay null when their keys are absent, keeping "unset"
                    // apart from an explicit value; a non-numeric columns reads as 0 and is
                    // rejected.
                    val columns = if (json.has("columns")) json.optInt("columns", 0) else null
                    if (columns != null && columns < 1) errors += LayoutSchemaError("$path.columns", "must be at least 1")
                    LayoutConfigNode.Slot(
                        id,
                        slot,
                        size,
                        columns,
                        if (json.has("heading")) json.optBoolean("heading") else null,
                        parseNodeChildren(json, errors, path),
                    )
                }
            }
            else -> {
                errors += LayoutSchemaError("$path.type", "unknown node type '$type'")
                null
            }
        }
    }

    private fun parseNodeChildren(
        json: JSONObject,
        errors: MutableList<LayoutSchemaError>,
        parentPath: String,
    ): List<LayoutConfigNode> {
        // An absent or non-array children field makes the node a leaf.
        val array = json.optJSONArray("children") ?: return emptyList()
        // Entries that are not objects, or that fail to parse, are dropped, so the returned list
        // can be shorter than the JSON array.
        return (0 until array.length()).mapNotNull { index ->
            val childJson = array.optJSONObject(index)
            if (childJson == null) {
                errors += LayoutSchemaError("$parentPath.children[$index]", "node object is required")
                null
            } else {
                parseNode(childJson, "$parentPath.children[$index]", errors)
            }
        }
    }

    private fun parseSize(
        json: JSONObject?,
        path: String,
        errors: MutableList<LayoutSchemaError>,
    ): LayoutSizeSpec {
        // A missing size object yields the default spec with no errors.
        if (json == null) return LayoutSizeSpec()
        // NaN, infinite or negative weights are reported here and then replaced by 0 in the
        // returned spec.
        val growWeight = json.optDouble("growWeight", 0.0).toFloat()
        if (!growWeight.isFinite() || growWeight < 0f) errors += LayoutSchemaError("$path.growWeight", "must be finite and non-negative")
        return LayoutSizeSpec(
            minWidth = parseSizeMetric(json, errors, path, "minWidth"),
            preferredWidth = parseSizeMetric(json, errors, path, "preferredWidth"),
            maxWidth = parseSizeMetric(json, errors, path, "maxWidth"),
            minHeight = parseSizeMetric(json, errors, path, "minHeight"),
            preferredHeight = parseSizeMetric(json, errors, path, "preferredHeight"),
            maxHeight = parseSizeMetric(json, errors, path, "maxHeight"),
            growWeight = growWeight.takeIf { it.isFinite() && it >= 0f } ?: 0f,
        )
    }

    private fun parseSizeMetric(
        json: JSONObject,
        errors: MutableList<LayoutSchemaError>,
        path: String,
        key: String,
    ): LayoutMetricValue? {
        // An absent key means unset (null), not zero.
        if (!json.has(key)) return null
        return when (val value = json.opt(key)) {
            is Number -> value.toFloat().takeIf { it.isFinite() && it >= 0f }?.let(LayoutMetricValue::Literal) ?: run {
                errors += LayoutSchemaError("$path.$key", "must be finite and non-negative")
                null
            }
            is String -> value.trim().takeIf { it in metricReferences }?.let(LayoutMetricValue::Reference) ?: run {
                errors += LayoutSchemaError("$path.$key", "unknown metric reference '$value'")
                null
            }
            else -> {
                errors += LayoutSchemaError("$path.$key", "number or metric reference is required")
                null
            }
        }
    }

    private fun validateTree(
        root: LayoutConfigNode,
        path: String,
        kind: PickerKind,
        errors: MutableList<LayoutSchemaError>,
    ) {
        // Both collections are shared across the whole tree through the nested visit function;
        // slots is a list so repeats can be counted.
        val ids = mutableSetOf<String>()
        val slots = mutableListOf<PickerSlot>()

        // Depth is 0 at the root, so depth 1 means a direct child of the root.
        fun visit(node: LayoutConfigNode, nodePath: String, insideScroll: Boolean, depth: Int) {
            if (!ids.add(node.id)) errors += LayoutSchemaError("$nodePath.id", "duplicate node id '${node.id}'")
            if (node is LayoutConfigNode.Slot) slots += node.slot
            // insideScroll stays true for all descendants of any Scroll, so a scroll anywhere
            // beneath another one is rejected, not only a direct child.
            if (node is LayoutConfigNode.Scroll && insideScroll) errors += LayoutSchemaError(nodePath, "nested scroll containers are not allowed")
            if (node is LayoutConfigNode.Scroll && node.children.size != 1) errors += LayoutSchemaError(nodePath, "scroll requires exactly one child")
            if (node is LayoutConfigNode.Overlay) {
                if (depth != 1) errors += LayoutSchemaError(nodePath, "overlay must be a direct root child")
                if (node.children.size != 1) errors += LayoutSchemaError(nodePath, "overlay requires exactly one child")
            }
            node.children.forEachIndexed { index, child ->
                visit(child, "$nodePath.children[$index]", insideScroll || node is LayoutConfigNode.Scroll, depth + 1)
            }
        }

        visit(root, "$path.root", insideScroll = false, depth = 0)
        // Each slot used more than once gets a single error, e.g. three RAIL slots yield one
        // "duplicate slot RAIL".
        slots.groupingBy { it }.eachCount().filter { it.value > 1 }.keys.forEach {
            errors += LayoutSchemaError(path, "duplicate slot ${it.name}")
        }
        (requiredSlots - slots.toSet()).forEach {
            errors += LayoutSchemaError(path, "missing slot ${it.name}")
        }

        // Every kind other than WEAPON gets the second set, which swaps WEAPON_TYPE and
        // WEAPON_PROPERTIES for WING_TYPE and MANNING.
        val requiredFilterSlots = if (kind == PickerKind.WEAPON) {
            setOf(
                PickerSlot.AVAILABILITY,
                PickerSlot.WEAPON_TYPE,
                PickerSlot.WEAPON_PROPERTIES,
                PickerSlot.DAMAGE_TYPE,
                PickerSlot.RANGE,
                PickerSlot.MOD_SOURCE,
            )
        } else {
            setOf(
                PickerSlot.AVAILABILITY,
                PickerSlot.WING_TYPE,
                PickerSlot.DAMAGE_TYPE,
                PickerSlot.RANGE,
                PickerSlot.MANNING,
                PickerSlot.MOD_SOURCE,
            )
        }
        (requiredFilterSlots - slots.toSet()).forEach {
            errors += LayoutSchemaError(path, "missing filter slot ${it.name}")
        }

        // Only the first root-level overlay is checked for position.
        val overlayIndex = root.children.indexOfFirst { it is LayoutConfigNode.Overlay }
        if (overlayIndex >= 0 && overlayIndex != root.children.lastIndex) {
            errors += LayoutSchemaError(path, "overlay must be the final root child")
        }
        val detailSlot = findSlot(root, PickerSlot.DETAIL_OVERLAY)
        // A DETAIL_OVERLAY found anywhere passes only if some root-level Overlay contains one.
        if (detailSlot != null && root.children.none { it is LayoutConfigNode.Overlay && findSlot(it, PickerSlot.DETAIL_OVERLAY) != null }) {
            errors += LayoutSchemaError(path, "DETAIL_OVERLAY must be inside the root overlay")
        }
    }

    /**
     * Depth-first pre-order search that checks the node before its children and returns the first
     * matching slot.
     */
    internal fun findSlot(node: LayoutConfigNode, slot: PickerSlot): LayoutConfigNode.Slot? {
        if (node is LayoutConfigNode.Slot && node.slot == slot) return node
        // The return inside the lambda exits findSlot at the first hit, so later children are not
        // searched.
        node.children.forEach { child -> findSlot(child, slot)?.let { return it } }
        return null
    }
}
