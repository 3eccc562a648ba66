/*
 * Keeps a glyph-indexed RichDocument as the model of the text and mirrors it into the editable
 * text, one character per glyph, with spans and drawn frames giving the visual formatting. User
 * edits pass through an input filter that builds the resulting body and asks acceptBodyChange. A
 * refused edit becomes a no-op, and a posted task restores the caret and pending formats. Changes
 * made in code go from document through publish to updateText and decorate, with the applying flag
 * keeping the filter and onSelectionChanged out of the way while the text is rewritten. onDraw
 * paints block frames from the ranges that decorate last collected.
 */
package com.telviza.xiaoxiaoshuo8.ui.forum.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputFilter
import android.text.Layout
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Toast
import com.telviza.xiaoxiaoshuo8.R
import com.telviza.xiaoxiaoshuo8.ui.base.between
import com.telviza.xiaoxiaoshuo8.ui.base.readable
import com.telviza.xiaoxiaoshuo8.ui.forum.networkCode
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.math.max
import kotlin.math.min

/**
 * Rich-text editor whose text holds one character per [RichDocument.Glyph], so cursor positions
 * and selections address the same glyph indices used by [RichDocument]. Formatting lives in the
 * document; Android spans are only a rendering of it.
 */
class RichBodyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextInputEditText(context, attrs) {

    /**
     * Glyph indices match text offsets only because updateText writes exactly one character per
     * glyph.
     */
    internal var document = RichDocument(emptyList())
    /**
     * Last body this view accepted; render compares against it to skip reparsing, and publish
     * reparses it when a change is refused.
     */
    internal var source = EditorBody()
    /**
     * Null means no restriction; otherwise parsing uses it and formatting with any tag outside it
     * is ignored.
     */
    var allowedTags: Set<String>? = null
    /**
     * True while the view rewrites its own text or selection, so the filter passes input through
     * and onSelectionChanged keeps typingFormats.
     */
    internal var applying = false
    /**
     * Read here only by onSelectionChanged, where it also keeps typingFormats from being cleared.
     */
    internal var changing = false
    /**
     * Null means formats come from the document at the selection; any non-null set, even an empty
     * one, overrides them for the next typed glyphs.
     */
    internal var typingFormats: Set<RichDocument.Format>? = null
    /**
     * Snapshot of document.blocks() taken in decorate and read by onDraw.
     */
    private var blockRanges = emptyList<RichDocument.BlockRange>()
    /**
     * Spans this view added itself, so decorate removes only these and leaves other spans on the
     * text alone.
     */
    private val decorations = ArrayList<Any>()
    /**
     * Bumped by each filtered edit and each updateText; a posted restore runs only if no edit came
     * after it.
     */
    private var editRevision: Long = 0
    /**
     * Selection at the moment an edit was refused; cleared when the restore runs or the text is
     * rewritten.
     */
    internal var rejectedSelection: Pair<Int, Int>? = null
    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var onFormatChanged: (() -> Unit)? = null
    var onBodyChanged: ((EditorBody) -> Unit)? = null
    /**
     * Receives the current source and the candidate body; returning false refuses the change, and
     * a null callback accepts everything.
     */
    var acceptBodyChange: ((EditorBody, EditorBody) -> Boolean)? = null

    init {
        // The edit replaces dst[dstStart, dstEnd) with src[start, end); typing "a" at offset 3
        // with no selection becomes document.replace(["a"], 3, 0).
        filters = filters + InputFilter { src, start, end, dst, dstStart, dstEnd ->
            if (applying) return@InputFilter null
            // Each edit gets its own revision, so a later edit can cancel an earlier rejection's
            // restore.
            editRevision++
            val revision = editRevision
            rejectedSelection = null
            // Object replacement characters are stripped, so typed or pasted text cannot produce
            // placeholder glyphs.
            val inserted = src.subSequence(start, end).toString().replace("\uFFFC", "")
            val accepted = acceptBodyChange?.invoke(
                source,
                document.replace(
                    inserted.map {
                        // New glyphs take the pending typing formats, else the formats of the
                        // range they replace.
                        RichDocument.Glyph(
                            it,
                            typingFormats ?: document.formatsAt(dstStart, dstEnd)
                        )
                    },
                    dstStart,
                    dstEnd - dstStart
                ).body()
            ) ?: true
            // A refused edit keeps the text unchanged by returning the slice it would have
            // replaced.
            if (!accepted) {
                val selection = selectionStart to selectionEnd
                val formats = typingFormats
                rejectedSelection = selection
                // Restore the caret and pending formats once the rejected edit has settled.
                post {
                    // Another edit or rewrite since then makes the saved selection stale.
                    if (revision != editRevision) return@post
                    rejectedSelection = null
                    // Setting applying keeps setSelection from clearing typingFormats through
                    // onSelectionChanged.
                    applying = true
                    try {
                        val (selectedStart, selectedEnd) = selection
                        if (selectedStart >= 0 && selectedEnd >= 0) {
                            // Offsets are clamped because the text may have become shorter in the
                            // meantime.
                            setSelection(
                                selectedStart.coerceAtMost(length()),
                                selectedEnd.coerceAtMost(length())
                            )
                        }
                        typingFormats = formats
                    } finally {
                        applying = false
                    }
                    onFormatChanged?.invoke()
                }
                return@InputFilter SpannedString(dst.subSequence(dstStart, dstEnd))
            }
            inserted.takeIf { it != src.subSequence(start, end).toString() }
        }
        addTextChangedListener(
            RichBodyTextWatcher(this)
        )
    }

    /** Shows a body together with the file names of its attachments. */
    fun render(body: EditorBody, attachments: List<EditorAttachment>) {
        // Each attachment yields two keys mapped to its filename; aid 7 named a.png gives both
        // "[attach]7[/attach]" and "[attachimg]7[/attachimg]". With duplicate keys, toMap keeps
        // the last.
        val names = attachments.flatMap {
            listOf(
                "[attach]${it.aid}[/attach]" to it.filename,
                "[attachimg]${it.aid}[/attachimg]" to it.filename
            )
        }.toMap()
        // An unchanged body only redecorates, and only if the labels changed, so the text and
        // caret are not reset.
        if (body == source) {
            if (attachmentNames != names) {
                attachmentNames = names
                decorate()
            }
            return
        }
        attachmentNames = names
        source = body
        document = RichDocument.parse(body, allowedTags)
        updateText()
    }

    private var attachmentNames = emptyMap<String, String?>()

    /**
     * True if pending or selected formats include a block, or if the selection lies in a block
     * according to selectedBlock.
     */
    fun selectionContainsBlock(): Boolean {
        val formats = currentFormats()
        return formats.any { it.isBlock } ||
            document.selectedBlock(selectionStart, selectionEnd) != null
    }

    fun selectionContainsCode(): Boolean {
        if (selectionStart == selectionEnd) {
            return currentFormats().any { it.tag == "code" }
        }
        val start = selectionStart
        val end = selectionEnd
        if (start == end) {
            return document.formatsAt(start, start).any { it.tag == "code" }
        }
        // Both ends are clamped to the glyph count, so a reversed or oversized selection still
        // yields a valid sublist.
        val glyphs = document.glyphs
        return glyphs.subList(
            minOf(start, end).coerceIn(0, glyphs.size),
            maxOf(start, end).coerceIn(0, glyphs.size)
        ).any { glyph -> glyph.formats.any { it.tag == "code" } }
    }

    /** Moves the caret onto a plain line after the current block. */
    fun exitBlock() {
        if (!isEnabled) return
        val range = document.selectedBlock(selectionStart, selectionEnd)
        // Anchor is the end of the selected block, else the selection end, else 0 when there is no
        // selection (-1).
        val anchor = range?.end ?: selectionEnd.takeIf { it >= 0 } ?: 0
        val block = document.blockAt(anchor)
        // Outside a block the document is left as is and the caret stays at the anchor.
        val boundary = if (block == null) {
            document to anchor
        } else {
            val next = document.glyphs.getOrNull(block.end)
            // A plain line break right after the block can be reused.
            val plainBreak = next != null && next.char == '\n' && next.formats.none { it.isBlock }
            val insertAt = block.end + if (plainBreak) 1 else 0
            val blockFollows =
                document.glyphs.getOrNull(insertAt)?.formats?.any { it.isBlock } == true
            // Example: a block ends at 10, glyph 10 is a plain '\n' and glyph 11 starts another
            // block, so one "\n" goes in at 11. Without glyph 10, "\n" goes in at 10. In both
            // cases the caret lands on 11.
            val breaks = (if (plainBreak) "" else "\n") + (if (blockFollows) "\n" else "")
            document.replace(breaks.map { RichDocument.Glyph(it) }, insertAt, 0) to block.end + 1
        }
        document = boundary.first
        publish()
        setSelection(boundary.second.coerceIn(0, length()))
        // An empty set, not null, so the next typed characters are plain instead of taking the
        // block's formats.
        typingFormats = emptySet()
        requestFocus()
        invalidate()
        onFormatChanged?.invoke()
    }

    /** Inserts already serialized code text in place of the selection. */
    fun insertCodeInternal(code: String) {
        // With no selection (-1), the code is appended at the end.
        val start = minOf(selectionStart, selectionEnd).let {
            if (it < 0) document.glyphs.size else it
        }
        val end = maxOf(selectionStart, selectionEnd).coerceAtLeast(start)
        val caret = currentFormats()
        // Parsed with no tag restriction, so the serialized code keeps all its own formats.
        val inserted = RichDocument.parse(
            EditorBody(code),
            null
        ).glyphs.map { glyph ->
            // Caret formats sharing a tag, or a block kind, with the glyph's own formats are dropped.
            val formats = caret
                .filterNot { current ->
                    glyph.formats.any {
                        it.tag == current.tag || it.isBlock && current.isBlock
                    }
                }
                .toSet()
            // Each glyph keeps its own formats and gains the caret formats that don't clash with
            // them.
            glyph.copy(formats = RichDocument.normalizeFormats(formats + glyph.formats))
        }
        document = document.replace(inserted, start, end - start)
        publish()
        // One glyph per character, so the glyph count is also the text offset after the insertion.
        setSelection(start + inserted.size)
        requestFocus()
    }

    /** Inserts a network image; an address networkCode rejects inserts nothing. */
    fun insertImage(url: String) {
        networkCode(url)?.let(::insertCodeInternal)
    }

    /** Removes every inline format from the selection (or from the caret's pending formats). */
    fun clearFormats() = applyInlineFormats(currentFormats().filterNot { it.isBlock }.associateWith { false })

    fun setTextColorFormat(color: String?) {
        // A null color removes the color format, and a non-null one applies it with that value.
        applyInlineFormats(mapOf(RichDocument.Format("color", color.orEmpty()) to (color != null)))
    }

    /** Applies or removes several inline formats at once. */
    fun applyInlineFormats(updates: Map<RichDocument.Format, Boolean>) {
        // Nothing happens if the selection touches code, or if any tag in the update is not
        // allowed.
        if (!isEnabled || updates.isEmpty() || selectionContainsCode()) return
        if (allowedTags != null && !updates.keys.all { it.tag in allowedTags!! }) return
        // Block formats go through toggleFormat instead.
        require(updates.keys.all { !it.isBlock })

        val caret = currentFormats()
        requestFocus()
        // A collapsed caret only changes pending formats; the document is untouched until text is
        // typed.
        if (selectionStart == selectionEnd) {
            typingFormats = RichDocument.changeFormats(caret, updates)
        } else {
            val start = selectionStart
            val end = selectionEnd
            val lower = minOf(start, end)
            val upper = maxOf(start, end)
            // Only glyphs in [lower, upper) change, so a reversed selection gives the same result.
            document = RichDocument(document.glyphs.mapIndexed { index, glyph ->
                if (index in lower until upper) {
                    glyph.copy(formats = RichDocument.changeFormats(glyph.formats, updates))
                } else glyph
            })
            publish()
        }
        onFormatChanged?.invoke()
    }

    /** Return the formats pending at the caret, or those of the selection. */
    fun currentFormats(): Set<RichDocument.Format> =
        typingFormats ?: document.formatsAt(
            selectionStart.coerceAtLeast(0),
            selectionEnd.coerceAtLeast(0)
        )

    /**
     * The IME's connection is wrapped in RichBodyInputConnection.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? =
        super.onCreateInputConnection(outAttrs)
            ?.let { RichBodyInputConnection(it, this) }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Moving the caret discards pending formats, unless the view itself is moving it.
        if (!applying && !changing) {
            typingFormats = null
            invalidate()
            onFormatChanged?.invoke()
        }
    }

    fun toggleFormat(tag: String) {
        if (!isEnabled || allowedTags?.contains(tag) == false) return
        requestFocus()
        val format = RichDocument.Format(tag, "")
        if (format.isBlock) {
            val selectedStart = selectionStart
            val selectedEnd = selectionEnd
            // A collapsed caret inside a block targets that whole block.
            val baseRange = if (selectedStart == selectedEnd) {
                document.blockAt(selectedStart)?.let { it.start until it.end }
            } else null
            val range = baseRange ?: run {
                // Blocks are line/document state, not span intervals. Selection edges are only
                // user anchors; clamp them to complete blocks so toggling a block off cannot leave
                // one half untagged while the other half exports the requested tag.
                val requestedStart = minOf(selectedStart, selectedEnd)
                val requestedEnd = maxOf(selectedStart, selectedEnd)
                var start = requestedStart.coerceIn(0, document.glyphs.size)
                var end = requestedEnd.coerceIn(start, document.glyphs.size)
                // Example: for "ab\ncd\nef" with selection 4..6, the trailing '\n' drops end to 5
                // and start moves back to 3, giving 3 until 5 ("cd").
                if (end > start && document.glyphs[end - 1].char == '\n') end--
                while (start > 0 && document.glyphs[start - 1].char != '\n') start--
                while (end < document.glyphs.size && document.glyphs[end].char != '\n') end++
                document.blocks().forEach { block ->
                    if (block.start < end && block.end > start ||
                        start == end && start < block.end && block.start <= start
                    ) {
                        start = min(start, block.start)
                        end = max(end, block.end)
                    }
                }
                start until end
            }
            // Removing if the format is already among the caret's formats or those formatsAt
            // reports for the range.
            val removing = if (range.isEmpty()) format in currentFormats()
                else format in document.formatsAt(range.first, range.last + 1)
            // Media and attachment glyphs cannot be placed inside a code block.
            if (!removing && tag == "code" &&
                range.any {
                    val glyph = document.glyphs[it]
                    glyph.atom != null || glyph.pendingId != null
                }
            ) {
                Toast.makeText(
                    context,
                    R.string.editor_code_move_media,
                    Toast.LENGTH_SHORT
                ).show()
                onFormatChanged?.invoke()
                return
            }
            // An empty range, such as a blank line, only changes the pending formats.
            if (range.isEmpty()) {
                typingFormats = RichDocument.changeFormats(currentFormats(), format, removing)
            } else {
                document = document.format(range.first, range.last + 1, format, removing)
                typingFormats = null
                publish()
            }
            invalidate()
            onFormatChanged?.invoke()
            return
        }
        // Inline tags turn on when absent from the current formats and off when present.
        applyInlineFormats(mapOf(format to (format !in currentFormats())))
    }

    /**
     * A refused body reparses source into document and leaves the text untouched.
     */
    private fun publish() {
        val body = document.body()
        if (acceptBodyChange?.invoke(source, body) != false) {
            source = body
            updateText()
            onBodyChanged?.invoke(source)
        } else {
            document = RichDocument.parse(source, allowedTags)
        }
    }

    private fun updateText() {
        // The bump drops any pending restore from a refused edit.
        editRevision++
        rejectedSelection = null
        applying = true
        try {
            val editable = text ?: return
            // Atoms and pending uploads become U+FFFC; a lone surrogate becomes U+FFFD. A high
            // surrogate followed by a plain low surrogate is kept as a pair, while a high
            // surrogate followed by "a" is replaced.
            val replacement = document.glyphs.withIndex().joinToString("") { (index, glyph) ->
                when {
                    glyph.atom != null || glyph.pendingId != null -> GLYPH_OBJECT.toString()
                    else -> String(
                        Character.toChars(
                            glyph.char.code.takeUnless {
                                isUnpairedUtf16SurrogateCode(it) && !isPairedSurrogateAt(index)
                            }
                                ?: GLYPH_INVALID_SEQUENCE.code
                        )
                    )
                }
            }
            // Only the differing region of the text is replaced, not the whole text.
            val diff = editable.between(replacement)
            if (diff.before != 0 || diff.inserted.isNotEmpty()) {
                editable.replace(diff.start, diff.start + diff.before, diff.inserted)
            }
            decorate()
        } finally {
            applying = false
        }
        // Called after applying is reset, so listeners see a settled view.
        onFormatChanged?.invoke()
    }

    internal fun decorate() {
        val editable = getText() ?: return
        // Colors are made readable against the background of the enclosing text field.
        var background = context.getColor(R.color.surface)
        var ancestor = parent
        // Climbs the parents up to the first TextInputLayout, if there is one.
        while (ancestor is View) {
            if (ancestor is TextInputLayout) {
                background = ancestor.boxBackgroundColor
                break
            }
            ancestor = ancestor.parent
        }
        // Block frames are drawn in onDraw from the parsed ranges.
        blockRanges = document.blocks()
        invalidate()
        // While the IME is composing, only the object spans are rebuilt.
        val composing = BaseInputConnection.getComposingSpanStart(editable) >= 0 ||
            BaseInputConnection.getComposingSpanEnd(editable) >= 0
        // In composition mode, only ImageUploadSpans are removed and re-added, and format spans
        // stay as they are.
        val existing = if (composing) {
            decorations.filterIsInstance<ImageUploadSpan>().toList()
        } else {
            decorations.toList()
        }
        existing.forEach { span ->
            editable.removeSpan(span)
        }
        decorations.removeAll(existing.toSet())
        fun add(span: Any, start: Int, end: Int) {
            // Skip empty ranges and ranges beyond the current text.
            if (start >= end || end > editable.length) return
            editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            decorations += span
        }
        val formats = if (composing) {
            emptyList()
        } else {
            // Each distinct format is rendered separately.
            document.glyphs.flatMap { it.formats }.distinct()
        }
        // Spans are set in tag order: align, then url, color and size, then the rest.
        formats.sortedWith(RENDER_ORDER).forEach { format ->
            var index = 0
            // Each run of consecutive glyphs with the format gets one span; bold on glyphs 2–4 and
            // 7 gives spans [2,5) and [7,8).
            while (index < document.glyphs.size) {
                if (format !in document.glyphs[index].formats) {
                    index++
                    continue
                }
                var end = index + 1
                while (end < document.glyphs.size && format in document.glyphs[end].formats) end++
                val span: Any? = when (format.tag) {
                    "b" -> StyleSpan(Typeface.BOLD)
                    "i" -> StyleSpan(Typeface.ITALIC)
                    "u" -> UnderlineSpan()
                    "s" -> StrikethroughSpan()
                    "code" -> TypefaceSpan("monospace")
                    "url" -> ForegroundColorSpan(context.getColor(R.color.text_link))
                    "color" -> BbCodeHighlighter.parseColor(format.value)?.let {
                        // The run's first glyph decides which block background the color is
                        // checked against.
                        val uploadedBlock =
                            document.glyphs.getOrNull(index)?.formats?.firstOrNull { format ->
                                format.isBlock
                            }?.tag
                        val sourceBackground = uploadedBlock?.let { blockBackground(it) }
                            ?: background
                        val sourceColor = it
                        var textColor = readable(sourceColor, sourceBackground, currentTextColor)
                        val range = document.glyphs.subList(index, end)
                        val overlapsBlock = range.any { glyph ->
                            glyph.formats.any { it.isBlock }
                        }
                        // A span reaching into a block must also stay readable on the block's background.
                        if (overlapsBlock) {
                            textColor = readable(
                                textColor,
                                uploadedBlock?.let { blockBackground(it) }
                                    ?: context.getColor(R.color.surface_container),
                                currentTextColor
                            )
                        }
                        ForegroundColorSpan(textColor)
                    }
                    "size" -> format.value.toFloatOrNull()?.let {
                        // Value over 3, clamped: "6" gives 2.0, "1" gives 0.33, which becomes 0.7.
                        RelativeSizeSpan((it / 3f).coerceIn(0.7f, 2f))
                    }
                    else -> null
                }
                span?.let { add(it, index, end) }
                // Links get an underline in addition to the link color.
                if (format.tag == "url") add(UnderlineSpan(), index, end)
                index = end
            }
        }
        // Indent block contents inside their frames.
        if (!composing) {
            blockRanges.forEach { block ->
                val padding = (resources.displayMetrics.density * 12f).toInt()
                add(LeadingMarginSpan.Standard(padding), block.start, block.end)
            }
        }
        // Each atom or pending glyph gets a labelled span over its single placeholder character.
        document.glyphs.forEachIndexed { index, glyph ->
            val label = glyph.atom ?: glyph.pendingId ?: return@forEachIndexed
            val text = when {
                glyph.pendingId != null -> context.getString(R.string.editor_image_pending)
                // Attachment labels use at most 18 characters of the filename.
                attachmentNames[label] != null -> attachmentNames.getValue(label)!!.take(18)
                label.startsWith("[img", ignoreCase = true) -> context.getString(R.string.forum_editor_image)
                else -> context.getString(R.string.forum_editor_attach)
            }
            val block = glyph.formats.firstOrNull { it.isBlock }?.tag
            add(
                ImageUploadSpan(
                    foreground = context.getColor(R.color.text_secondary),
                    background = block?.let { blockBackground(it) }
                        ?: context.getColor(R.color.placeholder_bg),
                    label = text
                ),
                index, index + 1
            )
        }
    }

    /**
     * A surrogate counts as paired only if its neighbour is a plain glyph of the matching half.
     */
    private fun isPairedSurrogateAt(index: Int): Boolean {
        val glyphs = document.glyphs
        fun plain(i: Int) =
            glyphs.getOrNull(i)?.takeIf { it.atom == null && it.pendingId == null }?.char
        val char = glyphs[index].char
        return if (char.isHighSurrogate()) plain(index + 1)?.isLowSurrogate() == true
        else char.isLowSurrogate() && plain(index - 1)?.isHighSurrogate() == true
    }

    private fun blockBackground(tag: String): Int =
        context.getColor(
            when (tag) {
                "quote" -> R.color.surface_container
                else -> R.color.surface_container_high
            }
        )

    /** Draws a frame behind each block, and at the caret while a block format is pending. */
    override fun onDraw(canvas: Canvas) {
        // Frames are painted before super.onDraw, so the text is drawn on top of them.
        val layout = layout
        if (layout != null) {
            val density = resources.displayMetrics.density
            canvas.save()
            // Moves into layout coordinates, where line tops and widths are measured.
            canvas.translate(compoundPaddingLeft.toFloat(), extendedPaddingTop.toFloat())
            blockRanges.forEach { block ->
                onDrawFrame(
                    layout, this, canvas, density,
                    block.tag, block.start, block.end
                )
            }
            // A pending block format outside every existing block gets a frame on the caret's
            // line.
            val activeBlock = typingFormats?.firstOrNull { it.isBlock }
            if (activeBlock != null &&
                blockRanges.none { selectionStart in it.start..it.end }
            ) {
                val start = selectionStart.coerceAtLeast(0)
                val end = selectionStart.coerceAtLeast(0)
                onDrawFrame(
                    layout, this, canvas, density,
                    activeBlock.tag, start, end
                )
            }
            canvas.restore()
        }
        super.onDraw(canvas)
    }

    private fun onDrawFrame(
        layout: Layout,
        view: RichBodyView,
        canvas: Canvas,
        density: Float,
        tag: String,
        start: Int,
        end: Int
    ) {
        val startLine = layout.getLineForOffset(start.coerceIn(0, view.length()))
        val lastGlyph = view.document.glyphs.getOrNull(end - 1)
        // For a block "ab" at 0..2 that doesn't end in '\n', offset 1 is used, so the frame stays
        // on that line.
        val endOffset = if (end > start && lastGlyph?.char != '\n') end - 1 else end
        val endLine = layout.getLineForOffset(endOffset.coerceIn(0, view.length()))
        val top = layout.getLineTop(startLine).toFloat()
        val bottom = layout.getLineBottom(endLine).toFloat()
        blockPaint.style = Paint.Style.FILL
        blockPaint.color = view.blockBackground(tag)
        canvas.drawRoundRect(
            0f,
            top,
            layout.width.toFloat(),
            bottom,
            density * 4f,
            density * 4f,
            blockPaint
        )
        blockPaint.color = context.getColor(
            if (tag == "quote") R.color.primary else R.color.text_tertiary
        )
        // Quotes get a 3 dp bar on the left; other blocks get an outline inset by half the stroke
        // width.
        if (tag == "quote") {
            canvas.drawRect(0f, top, density * 3f, bottom, blockPaint)
        } else {
            blockPaint.style = Paint.Style.STROKE
            blockPaint.strokeWidth = density
            canvas.drawRoundRect(
                density / 2f,
                top + density / 2f,
                layout.width - density / 2f,
                bottom - density / 2f,
                density * 4f,
                density * 4f,
                blockPaint
            )
        }
    }

    private companion object {
        /** Stands for an attachment, image or pending upload in the text. */
        const val GLYPH_OBJECT = '\uFFFC'
        /** Stands for an unpaired surrogate. */
        const val GLYPH_INVALID_SEQUENCE = '\uFFFD'

        /**
         * The whole UTF-16 surrogate range, high and low halves together.
         */
        fun isUnpairedUtf16SurrogateCode(code: Int): Boolean = code in 0xD800..0xDFFF

        /**
         * Decides the order in which decorate sets spans for each tag.
         */
        val RENDER_ORDER = compareBy<RichDocument.Format> {
            when (it.tag) {
                "align" -> 0
                "url", "color", "size" -> 1
                else -> 2
            }
        }
    }
}

/** The input connection of [RichBodyView]; edits reach the view through its text watcher. */
internal class RichBodyInputConnection(target: InputConnection, val view: RichBodyView) :
    android.view.inputmethod.InputConnectionWrapper(target, true)
