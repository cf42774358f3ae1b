/*
 * Writes detail annotations into a tooltip as up to three headed sections: AI behaviour, tags and
 * internal classification, in that order. Items are split by group first, and a group with no
 * items gets no heading. The first two sections list each annotation's name and description.
 * Classification joins all names on one line, followed by a single shared description.
 */
package calvavo.ui

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import calvavo.DetailAnnotation
import calvavo.DetailAnnotationGroup
import calvavo.DetailAnnotationGroups
import calvavo.I18n

internal object DetailAnnotationRenderer {
    fun add(tip: TooltipMakerAPI, items: List<DetailAnnotation>) {
        val grouped = DetailAnnotationGroups.grouped(items)
        addGroup(tip, grouped[DetailAnnotationGroup.AI_BEHAVIOR].orEmpty(), "details.annotations.ai")
        addGroup(tip, grouped[DetailAnnotationGroup.TAG].orEmpty(), "details.annotations.tags")
        addClassification(tip, grouped[DetailAnnotationGroup.INTERNAL_CLASSIFICATION].orEmpty())
    }

    private fun addGroup(
        tip: TooltipMakerAPI,
        annotations: List<DetailAnnotation>,
        titleKey: String
    ) {
        // An empty group returns before its heading, so a count of zero is never shown.
        if (annotations.isEmpty()) return
        tip.addSectionHeading(
            I18n.text(titleKey, "count" to annotations.size),
            Alignment.MID,
            LayoutDefinitions.contentGap
        )
        annotations.forEachIndexed { index, annotation ->
            NativeControls.paragraph(
                tip,
                annotation.rawName,
                color = Misc.getHighlightColor(),
                padding = if (index == 0) 2f else LayoutDefinitions.contentGap
            )
            // A null key, or a null result from I18n.text for that key, falls back to the
            // mod-defined text.
            val description = annotation.descriptionKey
                ?.let { I18n.text(it) ?: I18n.text("details.annotation.modDefined") }
                ?: I18n.text("details.annotation.modDefined")
            NativeControls.paragraph(tip, description, padding = 1f)
        }
    }

    private fun addClassification(
        tip: TooltipMakerAPI,
        annotations: List<DetailAnnotation>
    ) {
        if (annotations.isEmpty()) return
        tip.addSectionHeading(
            I18n.text("details.annotations.classification", "count" to annotations.size),
            Alignment.MID,
            LayoutDefinitions.contentGap
        )
        NativeControls.paragraph(
            tip,
            annotations.joinToString(", ") { it.rawName },
            color = Misc.getHighlightColor(),
            padding = 2f
        )
        NativeControls.paragraph(tip, I18n.text("details.annotation.classification"), padding = 1f)
    }
}
