/*
 * Implements a picker's single-line search box: a custom panel that draws the editable query, a
 * clear button, a blinking caret, a selection highlight and a popup of completion suggestions.
 * processInput turns mouse and key events into edits on the shared SearchEditor and writes the
 * text back to PickerState.currentSearch through edited. advance runs each frame: it applies
 * queued completions and resets, debounces changes so changed fires only when the parsed query
 * groups differ from the last submitted ones, then refreshes the label and popup. Focus is kept in
 * data.searchFocused, and the editor is re-synced from data.currentSearch before it is read.
 */
package calvavo.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import org.lwjgl.input.Keyboard
import org.lwjgl.opengl.GL11
import calvavo.I18n
import calvavo.PickerState
import calvavo.SearchMatcher
import calvavo.search.SearchEditor
import calvavo.search.SearchTags

/**
 * The constructor adds the panel to parent; reset runs on Ctrl+R, changed runs after a debounced
 * query change, and popupHost receives the suggestion overlay.
 */
class SearchControl(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    private val data: PickerState,
    private val reset: () -> Unit,
    private val popupHost: UIPanelAPI = parent,
    private val changed: () -> Unit
) : BaseCustomUIPanelPlugin() {
    val panel: CustomPanelAPI = Global.getSettings().createCustom(width, height, this)
    private val responsive = ResponsiveMetrics.forScreen(
        Global.getSettings().screenWidth,
        Global.getSettings().screenHeight
    )
    /**
     * Scaled by screen size and clamped to 3..8; a scale of 1.2 gives 6.
     */
    private val inset = (5f * responsive.scale).coerceIn(3f, 8f)
    private val textReserve = (2f * responsive.scale).coerceIn(1f, 4f)
    private val popupGap = LayoutDefinitions.popupGap * responsive.scale
    private val box = ContentBox.measure(width, height, LayoutInsets(inset, inset, inset, inset))
    /**
     * The clear button is a square as tall as the content box and sits right of the input; a
     * 200×24 content box leaves 176 for text, with the button at x+176.
     */
    private val clearSize = box.content.height
    private val inputWidth = (box.content.width - clearSize).coerceAtLeast(1f)
    private val clearBounds = LayoutRect(box.content.x + inputWidth, box.content.y, clearSize, clearSize)
    private val holder = panel.createUIElement(inputWidth, box.content.height, false).apply { Typography.apply(this, "search") }
    private val label = holder.addPara(" ", Global.getSettings().basePlayerColor, 0f)
    private val clearHolder = panel.createUIElement(clearSize, clearSize, false).apply { Typography.apply(this, "search") }
    private val clearLabel = clearHolder.addPara(" ", Global.getSettings().basePlayerColor, 0f)
    /**
     * Shared through data, so it is re-synced from data.currentSearch before use in case the text
     * was changed elsewhere.
     */
    private val editor: SearchEditor = data.searchEditor
    /**
     * age drives the caret blink and is zeroed on each edit so the caret shows right away; idle
     * counts seconds since the last text change for the debounce.
     */
    private var age = 0f
    private var idle = 0f
    private var dirty = false
    private var resetPending = false
    /**
     * Query groups last passed to changed; advance compares new groups against these.
     */
    private var submitted = data.searchQuery().groups
    /**
     * Character offsets of the slice of text currently shown in the label, kept on code-point
     * boundaries.
     */
    private var visibleStart = 0
    private var visibleEnd = 0
    private var dragging = false
    private var popup: CustomPanelAPI? = null
    private var popupPlacement: NativePopupPlacement? = null
    private var popupLabels = emptyList<LabelAPI>()
    private var shown = emptyList<String>()
    private var suggestions = emptyList<String>()
    /**
     * Inputs of the last completionChoices call; suggestions are recomputed only when these
     * change.
     */
    private var completionKey: List<Any>? = null
    private var choice = 0
    private var pendingCompletion: String? = null
    private var suppressCompletion = false
    /**
     * Token span set by completionChoices and replaced by complete; it covers text on both sides
     * of the caret.
     */
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenExcluded = false

    init {
        editor.sync(data.currentSearch)
        parent.addComponent(panel)
        panel.addUIElement(holder).inTL(box.content.x, box.content.y)
        panel.addUIElement(clearHolder).inTL(clearBounds.x, clearBounds.y)
        updateText()
    }

    /**
     * Never below 1, so the width loops below always have a positive limit.
     */
    private val viewport: Float get() = (getWidth(holder) - textReserve).coerceAtLeast(1f)
    private fun measure(value: String) = label.computeTextWidth(value)

    /**
     * Drops one code point at a time until text plus "..." fits; if nothing fits the result is
     * "..." alone.
     */
    private fun fit(text: String, width: Float): String {
        if (measure(text) <= width) return text
        var end = text.length
        while (end > 0 && measure(text.substring(0, end) + "...") > width) end = Character.offsetByCodePoints(text, end, -1)
        return text.substring(0, end) + "..."
    }

    /**
     * Scrolls the visible slice so the caret and its bar fit. With every character and the bar 10
     * wide, a viewport of 100 and the caret at 20: start advances to 11 (nine characters plus bar
     * = 100), cannot go back to 10 (110), and end stops at 20.
     */
    private fun updateText() {
        editor.sync(data.currentSearch)
        visibleStart = visibleStart.coerceAtMost(editor.caret)
        while (visibleStart < editor.caret && measure(editor.text.substring(visibleStart, editor.caret) + '|') > viewport) {
            visibleStart = Character.offsetByCodePoints(editor.text, visibleStart, 1)
        }
        while (visibleStart > 0) {
            val previous = Character.offsetByCodePoints(editor.text, visibleStart, -1)
            if (measure(editor.text.substring(previous, editor.caret) + '|') > viewport) break
            visibleStart = previous
        }
        visibleEnd = visibleStart
        while (visibleEnd < editor.text.length) {
            val next = Character.offsetByCodePoints(editor.text, visibleEnd, 1)
            if (measure(editor.text.substring(visibleStart, next) + '|') > viewport) break
            visibleEnd = next
        }
        val visible = editor.text.substring(visibleStart, visibleEnd)
        // The placeholder shows only for empty, unfocused text; while focused, the caret bar
        // appears in the first half of each second.
        val value = when {
            editor.text.isEmpty() && !data.searchFocused -> fit(I18n.text("search.placeholder"), viewport)
            // caret blinks with a one-second period
            !data.searchFocused || age % 1f >= .5f -> visible.ifEmpty { " " }
            else -> {
                // Caret position inside the visible slice, clamped in case the caret lies outside
                // it.
                val caret = (editor.caret - visibleStart).coerceIn(0, visible.length)
                visible.substring(0, caret) + '|' + visible.substring(caret)
            }
        }
        label.setText(value)
        clearLabel.setText(if (editor.text.isEmpty()) " " else "×")
    }

    /**
     * The text is always written back, but only a real change marks it dirty, restarts the
     * debounce, re-enables completion and resets the highlighted choice.
     */
    private fun edited(before: String) {
        data.currentSearch = editor.text
        if (before != editor.text) {
            dirty = true
            idle = 0f
            suppressCompletion = false
            choice = 0
        }
        age = 0f
        updateText()
    }

    /**
     * Setting idle to .1 lets the next advance submit the cleared query without waiting.
     */
    private fun clearSearch() {
        val before = editor.text
        editor.clear()
        edited(before)
        idle = .1f
    }

    /**
     * Walks the visible characters and stops at the first one whose horizontal midpoint lies right
     * of the click, measured from the holder's left; a click past the text returns visibleEnd.
     */
    private fun hitCaret(x: Float): Int {
        var at = visibleStart
        while (at < visibleEnd) {
            val next = Character.offsetByCodePoints(editor.text, at, 1)
            val left = measure(editor.text.substring(visibleStart, at))
            val midpoint = (left + measure(editor.text.substring(visibleStart, next))) / 2f
            if (x - getLeft(holder) < midpoint) break
            at = next
        }
        return at
    }

    /**
     * Selects the whole token span and replaces it with the value, restoring a leading '-' and
     * appending a space; suppression then closes the popup, and idle .1 submits on the next frame.
     */
    private fun complete(value: String) {
        val before = editor.text
        editor.move(tokenStart)
        editor.move(tokenEnd, true)
        editor.replace((if (tokenExcluded) "-" else "") + value + ' ')
        edited(before)
        suppressCompletion = true
        idle = .1f
    }

    /**
     * Gives no suggestions while unfocused, suppressed, or when a selection exists.
     */
    private fun completionChoices(): List<String> {
        if (!data.searchFocused || suppressCompletion || editor.start != editor.end) return emptyList()
        // find the token under the caret, honouring quotes and escapes
        var start = 0
        var quoted = false
        var escaped = false
        // The token starts after the last unquoted whitespace or '|' before the caret; a backslash
        // escapes only inside quotes.
        for (i in 0 until editor.caret) {
            val c = editor.text[i]
            if (escaped) escaped = false
            else if (quoted && c == '\\') escaped = true
            else {
                if (c == '"') quoted = !quoted
                if (!quoted && (c.isWhitespace() || c == '|')) start = i + 1
            }
        }
        // Continues the same quote state past the caret. For text #"a b" x with the caret at 3,
        // start is 0, end stops at 6 after the closing quote, and the query is a.
        var end = editor.caret
        while (end < editor.text.length) {
            val c = editor.text[end]
            if (!quoted && (c.isWhitespace() || c == '|')) break
            if (c == '"') quoted = !quoted
            end++
        }
        tokenStart = start
        tokenEnd = end
        var token = editor.text.substring(start, editor.caret)
        // A leading '-' marks an excluded term and is kept when completing.
        tokenExcluded = token.startsWith('-')
        if (tokenExcluded) token = token.drop(1)
        val sigil = token.firstOrNull() ?: return emptyList()
        val query = token.drop(1).trim('"')
        // '#' takes up to six tag suggestions from the state; '@' matches known sources by display
        // name or id, emits the special vanilla id as @"vanilla", escapes backslashes and quotes,
        // drops duplicates and keeps six.
        return when (sigil) {
            '#' -> data.tagSuggestions(query).take(6)
            '@' -> data.knownModSources.map { (id, name) ->
                id to if (id == "__calvavo_vanilla__") "Vanilla 原版" else name
            }.filter { (id, name) -> SearchMatcher.matches(query, name) || SearchMatcher.matches(query, id, true) }
                .map { (id, name) ->
                    val source = if (id == "__calvavo_vanilla__") "vanilla" else name
                    "@\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
                }.distinct().take(6)
            else -> emptyList()
        }
    }

    /**
     * Rebuilds only when the displayed lines change; otherwise it just repositions the popup and
     * recolours rows.
     */
    private fun updatePopup() {
        val key = listOf(editor.text, editor.caret, editor.anchor, data.searchFocused, suppressCompletion, I18n.locale)
        if (completionKey != key) {
            suggestions = completionChoices()
            completionKey = key
        }
        // With no suggestions, a focused incomplete query shows a hint row, which is not
        // selectable because choice and clicks index suggestions.
        val lines = when {
            suggestions.isNotEmpty() -> suggestions.map {
                when {
                    it.startsWith("#") -> SearchTags.displaySuggestion(it)
                    it == "@\"vanilla\"" -> "@" + I18n.text("source.vanilla")
                    else -> it
                }
            }
            data.searchFocused && data.searchQuery().incomplete -> listOf(I18n.text("search.incomplete"))
            else -> emptyList()
        }
        // Clamps to 0 when the list is empty, so an old index never outlives a shorter list.
        choice = choice.coerceIn(0, (suggestions.size - 1).coerceAtLeast(0))
        if (shown != lines) {
            popup?.let { popupHost.removeComponent(it) }
            popup = null
            popupPlacement = null
            popupLabels = emptyList()
            shown = lines
            if (lines.isNotEmpty()) {
                // Each row is as tall as the search panel itself.
                val rowHeight = getHeight(panel)
                val settings = Global.getSettings()
                // each row is one suggestion; hovering selects it, clicking queues it for completion
                class RowPlugin(private val rowHeight: Float) : BaseCustomUIPanelPlugin(), PickerPart {
                    override fun processInput(events: List<InputEventAPI>) {
                        val panel = popup ?: return
                        for (event in events) {
                            if (!event.isConsumed && panel.contains(event.x, event.y)) {
                                if (event.isMouseMoveEvent && suggestions.isNotEmpty()) {
                                    // Row index is the distance below the popup top divided by row
                                    // height; with rows 24 high, a pointer 50 below the top picks
                                    // row 2.
                                    choice = ((getTop(panel) - event.y) / rowHeight).toInt().coerceIn(0, suggestions.lastIndex)
                                }
                                // The click only queues the value, and advance applies it;
                                // getOrNull yields null for the hint row or a point past the last
                                // suggestion.
                                if (event.isLMBDownEvent) pendingCompletion = suggestions.getOrNull(((getTop(panel) - event.y) / rowHeight).toInt())
                                // Consumed events are skipped by this control's processInput, so
                                // clicks in the popup do not move the caret.
                                if (event.isMouseEvent) event.consume()
                            }
                        }
                    }

                    override fun renderBelow(alphaMult: Float) {
                        popup?.let { drawSurface(it, alphaMult, false) }
                    }
                }
                val overlay = settings.createCustom(getWidth(panel), rowHeight * lines.size, RowPlugin(rowHeight))
                popup = overlay
                popupHost.addComponent(overlay)
                popupPlacement = NativePopupPlacement(panel, overlay, popupHost, popupGap)
                popupLabels = lines.mapIndexed { index, value ->
                    val holder = overlay.createUIElement(getWidth(panel) - inset * 2f, rowHeight, false).apply { Typography.apply(this, "search") }
                    val paragraph = holder.addPara(value, 0f)
                    // Each pass drops four characters and adds "...", making the text one
                    // character shorter, until it fits or is three characters long.
                    while (paragraph.computeTextWidth(paragraph.text) > getWidth(panel) - inset * 2f - textReserve && paragraph.text.length > 3) {
                        paragraph.text = paragraph.text.dropLast(4) + "..."
                    }
                    overlay.addUIElement(holder).inTL(inset, index * rowHeight + inset.coerceAtMost(4f * responsive.scale))
                    paragraph
                }
            }
        }
        popupPlacement?.arrange()
        // The highlighted suggestion is white; every other row uses the player colour.
        popupLabels.forEachIndexed { index, paragraph -> paragraph.setColor(if (index == choice && suggestions.isNotEmpty()) Color.WHITE else Global.getSettings().basePlayerColor) }
    }

    /**
     * Order matters: a queued completion is applied first, then a pending reset, then the
     * debounce, and the display is refreshed last.
     */
    override fun advance(amount: Float) {
        age += amount
        idle += amount
        pendingCompletion?.let {
            pendingCompletion = null
            complete(it)
        }
        if (resetPending) {
            resetPending = false
            // After reset, dirty is cleared, the editor re-synced and the reset's query taken as
            // submitted, so whatever the reset left in data is shown and a retyped query fires again.
            reset()
            dirty = false
            editor.sync(data.currentSearch)
            submitted = data.searchQuery().groups
        }
        // Submits once 0.1 s pass without a text change; changed fires only if the parsed groups
        // actually differ.
        if (dirty && idle >= .1f) {
            dirty = false
            val query = data.searchQuery().groups
            if (query != submitted) {
                submitted = query
                changed()
            }
        }
        updateText()
        updatePopup()
    }

    override fun processInput(events: List<InputEventAPI>) {
        editor.sync(data.currentSearch)
        for (event in events) {
            val inside = panel.contains(event.x, event.y)
            val inPopup = popup?.contains(event.x, event.y) == true
            // Runs before the consumed check, so a press outside both panel and popup drops focus
            // and completion even if another handler took it.
            if (event.isMouseDownEvent && !inside && !inPopup) {
                data.searchFocused = false
                dragging = false
                suppressCompletion = true
            }
            if (event.isConsumed) continue
            if (event.isLMBDownEvent && inside) {
                data.searchFocused = true
                // clearBounds is stored from the panel's top-left, so its y range is flipped
                // against the panel top to compare with screen y, which grows upward.
                val hitClear = event.x >= getLeft(panel) + clearBounds.x && event.x <= getLeft(panel) + clearBounds.x + clearBounds.width
                    && event.y >= getBottom(panel) + getHeight(panel) - clearBounds.y - clearBounds.height && event.y <= getBottom(panel) + getHeight(panel) - clearBounds.y
                if (hitClear) clearSearch()
                else {
                    // Shift-click extends the selection from the anchor instead of moving the
                    // caret alone.
                    editor.move(hitCaret(event.x.toFloat()), event.isShiftDown)
                    dragging = true
                    suppressCompletion = false
                }
                event.consume()
                age = 0f
            } else if (event.isRMBDownEvent && inside) {
                clearSearch()
                event.consume()
            } else {
                if (event.isMouseUpEvent) dragging = false
                // While the button is held, moving the pointer extends the selection.
                if (event.isMouseMoveEvent && dragging) {
                    editor.move(hitCaret(event.x.toFloat()), true)
                    event.consume()
                    continue
                }
                if (!event.isKeyDownEvent) continue
                // Ctrl+R is honoured even without focus and only queues a reset for advance.
                if (event.isCtrlDown && event.eventValue == Keyboard.KEY_R) {
                    resetPending = true
                    event.consume()
                    continue
                }
                if (!data.searchFocused || event.isModifierKey) continue
                val before = editor.text
                when {
                    event.eventValue == Keyboard.KEY_ESCAPE -> {
                        // Escape first clears non-empty text; a second press drops focus.
                        if (editor.text.isNotEmpty()) clearSearch()
                        else data.searchFocused = false
                        suppressCompletion = true
                    }
                    // Cycles with wraparound; adding size-1 steps back one, so with three
                    // suggestions Up from 0 gives 2.
                    event.eventValue in listOf(Keyboard.KEY_UP, Keyboard.KEY_DOWN) && suggestions.isNotEmpty() -> choice = (choice + if (event.eventValue == Keyboard.KEY_UP) suggestions.size - 1 else 1) % suggestions.size
                    // Enter or Tab accepts the highlighted suggestion, or drops focus if there is
                    // none.
                    event.eventValue in listOf(Keyboard.KEY_RETURN, Keyboard.KEY_NUMPADENTER, Keyboard.KEY_TAB) -> if (suggestions.isNotEmpty()) complete(suggestions[choice]) else data.searchFocused = false
                    event.eventValue == Keyboard.KEY_LEFT -> editor.step(-1, event.isCtrlDown, event.isShiftDown)
                    event.eventValue == Keyboard.KEY_RIGHT -> editor.step(1, event.isCtrlDown, event.isShiftDown)
                    event.eventValue == Keyboard.KEY_HOME -> editor.move(0, event.isShiftDown)
                    event.eventValue == Keyboard.KEY_END -> editor.move(editor.text.length, event.isShiftDown)
                    // Shift+Backspace clears everything; Ctrl deletes by word through the editor.
                    event.eventValue == Keyboard.KEY_BACK -> if (event.isShiftDown) editor.clear() else editor.delete(true, event.isCtrlDown)
                    event.eventValue == Keyboard.KEY_DELETE -> editor.delete(false, event.isCtrlDown)
                    event.isCtrlDown && event.eventValue == Keyboard.KEY_A -> editor.selectAll()
                    event.isCtrlDown && event.eventValue in listOf(Keyboard.KEY_C, Keyboard.KEY_X) -> {
                        if (editor.selected.isNotEmpty()) {
                            // Clipboard failures are caught, and cut removes the text only after a
                            // successful copy.
                            val copied = runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(editor.selected), null) }.isSuccess
                            if (copied && event.eventValue == Keyboard.KEY_X) editor.replace("")
                        }
                    }
                    event.isCtrlDown && event.eventValue == Keyboard.KEY_V -> runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }
                        .getOrNull()?.let { editor.replace(it) }
                    // Other Ctrl or Alt chords and control characters skip edited and are left
                    // unconsumed.
                    event.isCtrlDown || event.isAltDown || event.eventChar.isISOControl() -> continue
                    else -> editor.replace(event.eventChar.toString())
                }
                // Every handled key goes through edited and is consumed.
                edited(before)
                event.consume()
            }
        }
    }

    /**
     * Fills the component dark and draws a border, brighter green when focused; the push and pop
     * restore GL attributes even if drawing throws.
     */
    private fun drawSurface(component: UIComponentAPI, alpha: Float, focused: Boolean) {
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            GL11.glColor4f(.025f, .07f, .06f, alpha)
            GL11.glRectf(getLeft(component), getBottom(component), getRight(component), getTop(component))
            GL11.glColor4f(.2f, if (focused) .8f else .4f, .35f, alpha)
            drawBorder(getLeft(component), getBottom(component), getRight(component), getTop(component))
        } finally {
            GL11.glPopAttrib()
        }
    }

    override fun renderBelow(alphaMult: Float) {
        drawSurface(panel, alphaMult, data.searchFocused)
        // The selection is clamped to the visible slice, and its edges are text widths measured
        // from visibleStart.
        if (data.searchFocused && editor.start != editor.end) {
            val start = editor.start.coerceIn(visibleStart, visibleEnd)
            val end = editor.end.coerceIn(visibleStart, visibleEnd)
            GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D)
                GL11.glEnable(GL11.GL_BLEND)
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
                GL11.glColor4f(.2f, .5f, .6f, alphaMult * .6f)
                GL11.glRectf(getLeft(holder) + measure(editor.text.substring(visibleStart, start)), getBottom(holder), getLeft(holder) + measure(editor.text.substring(visibleStart, end)), getTop(holder))
            } finally {
                GL11.glPopAttrib()
            }
        }
    }
}
