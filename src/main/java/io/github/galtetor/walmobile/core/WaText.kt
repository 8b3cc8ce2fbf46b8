/*
 * Parses message text with its formatting marks into blocks for display, and strips the marks for
 * previews. parse walks the text one line at a time, turning ``` fenced regions into Pre blocks
 * and every other line into a Line whose kind comes from its prefix. Line contents go through
 * inline, which scans one character at a time for code fences, paired style marks, web addresses
 * and known @number mentions, and emits styled spans. Styles build up through nested inline calls
 * by way of the immutable Style, so each span carries every mark that encloses it. strip reuses
 * parse with no mentions and joins the spans back together.
 */
package io.github.galtetor.walmobile.core

/** A block of WhatsApp-formatted text: one line, or a preformatted ``` block. */
sealed interface WaBlock {
    /**
     * One line of text: a paragraph line, a "> " quote, a "* " or "- " bullet, or a "1. " numbered
     * line ([marker] is its number as written, e.g. "1."), with its formatted [spans].
     */
    data class Line(val kind: LineKind, val spans: List<Span>, val marker: String? = null) : WaBlock

    /** A ``` block, shown as written in a monospace font. */
    data class Pre(val text: String) : WaBlock

    /**
     * A run of text with its styles; [mention] is the JID that an "@number" run mentions, [link]
     * the URL of a web address.
     */
    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val code: Boolean = false,
        val mention: String? = null,
        val link: String? = null,
    )
}

/**
 * WhatsApp's text formatting: *bold*, _italic_, ~strike~, `code` and ```monospace```, "> "
 * quotes, "* " / "- " bullets, "1. " numbered lines, @mentions of the message's mentioned JIDs,
 * and web addresses as links.
 */
object WaText {
    private const val FENCE = "```"
    /**
     * One to three digits, a dot and a space; the first group keeps the number as written.
     */
    private val NUMBERED = Regex("^(\\d{1,3}\\.) (.*)$")
    private val MENTION = Regex("@(\\d+)")
    private val URL = Regex("(?:https?://|www\\.)[^\\s<>\"]+", RegexOption.IGNORE_CASE)
    private const val URL_TRAIL = ".,;:!?)'\"*_~"

    /** [text] split into lines and ``` blocks; "@number" runs of a JID in [mentions] become mentions. */
    fun parse(text: String, mentions: List<String>): List<WaBlock> {
        // Mentions are keyed by the part before '@', which is the digits that follow '@' in the
        // text.
        val byUser = mentions.associateBy { it.substringBefore('@') }
        val t = text.replace("\r\n", "\n")
        val blocks = ArrayList<WaBlock>()
        var pos = 0
        // The loop runs while pos <= t.length, so text ending in a newline gives a final empty
        // line and empty text gives one empty line.
        while (pos <= t.length) {
            val eol = t.indexOf('\n', pos).let { if (it < 0) t.length else it }
            val line = t.substring(pos, eol)
            // Leading whitespace may come before the fence; lead is its width, and the fence is
            // looked for after it.
            val lead = line.length - line.trimStart().length
            if (line.startsWith(FENCE, lead)) {
                // A block opens at the start of a line and closes at the end of one.
                val open = pos + lead + FENCE.length
                // The closing fence may be on the same line or a later one; close > open also
                // rejects an empty block such as "``````".
                val close = t.indexOf(FENCE, open)
                if (close > open) {
                    val closeEol = t.indexOf('\n', close + FENCE.length).let { if (it < 0) t.length else it }
                    // Only blanks may follow the closing fence on its line. Otherwise the opening
                    // line is handled as an ordinary line, parsing goes on with the next line, and
                    // the closing fence's line is parsed as text too.
                    if (t.substring(close + FENCE.length, closeEol).isBlank()) {
                        // One newline after the opening fence and one before the closing fence are
                        // dropped, so a block written on its own lines keeps only its content.
                        blocks += WaBlock.Pre(t.substring(open, close).removePrefix("\n").removeSuffix("\n"))
                        // Skips past the closing line's newline; at the end of the text this
                        // passes t.length, which ends the loop without an extra empty line.
                        pos = closeEol + 1
                        continue
                    }
                }
            }
            blocks += line(line, byUser)
            pos = eol + 1
        }
        return blocks
    }

    /** [text] without its formatting marks, for one-line previews. */
    fun strip(text: String): String =
        parse(text, emptyList()).joinToString("\n") { block ->
            when (block) {
                is WaBlock.Pre -> block.text
                is WaBlock.Line -> {
                    val body = block.spans.joinToString("") { it.text }
                    when (block.kind) {
                        LineKind.Bullet -> "• $body"
                        LineKind.Number -> "${block.marker} $body"
                        else -> body
                    }
                }
            }
        }

    private fun line(line: String, byUser: Map<String, String>): WaBlock.Line {
        // Numbered lines are checked first. All prefix checks run on the raw line, so an indented
        // "> " or "1. " stays a paragraph.
        NUMBERED.matchEntire(line)?.let { m ->
            return WaBlock.Line(LineKind.Number, spans(m.groupValues[2], byUser), m.groupValues[1])
        }
        return when {
            line.startsWith("> ") -> WaBlock.Line(LineKind.Quote, spans(line.substring(2), byUser))
            line.startsWith("* ") || line.startsWith("- ") -> WaBlock.Line(LineKind.Bullet, spans(line.substring(2), byUser))
            else -> WaBlock.Line(LineKind.P, spans(line, byUser))
        }
    }

    private data class Style(
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val code: Boolean = false,
    ) {
        /**
         * Any mark other than *, _ and ~ means code; callers pass only ` in that case.
         */
        fun with(mark: Char): Style = when (mark) {
            '*' -> copy(bold = true)
            '_' -> copy(italic = true)
            '~' -> copy(strike = true)
            else -> copy(code = true)
        }

        fun span(text: String, mention: String? = null, link: String? = null) =
            WaBlock.Span(text, bold, italic, strike, code, mention, link)
    }

    private fun spans(s: String, byUser: Map<String, String>): List<WaBlock.Span> {
        val out = ArrayList<WaBlock.Span>()
        inline(s, Style(), byUser, out)
        return out
    }

    /**
     * Appends the spans for s to out in order. Plain characters gather in buf and are flushed as
     * one span whenever a special run starts, and again at the end.
     */
    private fun inline(s: String, style: Style, byUser: Map<String, String>, out: MutableList<WaBlock.Span>) {
        val buf = StringBuilder()
        fun flush() {
            if (buf.isNotEmpty()) {
                out += style.span(buf.toString())
                buf.setLength(0)
            }
        }
        var i = 0
        while (i < s.length) {
            // An inline ``` pair needs at least one character between the fences; the content
            // becomes one code span and is not parsed.
            if (s.startsWith(FENCE, i)) {
                val end = s.indexOf(FENCE, i + FENCE.length)
                if (end > i + FENCE.length) {
                    flush()
                    out += style.with('`').span(s.substring(i + FENCE.length, end))
                    i = end + FENCE.length
                    continue
                }
            }
            val c = s[i]
            // Trace of "*b _i_*": '*' at 0 opens and closes at 6; the inner "b _i_" is parsed
            // again as bold, where '_' opens after the space. This gives "b " in bold and "i" in
            // bold italic. A mark with no closing partner stays a literal character.
            if ((c == '*' || c == '_' || c == '~' || c == '`') && opens(s, i)) {
                val end = closing(s, i)
                if (end > 0) {
                    flush()
                    val inner = s.substring(i + 1, end)
                    // Code is shown as written; the other marks may nest.
                    if (c == '`') out += style.with(c).span(inner) else inline(inner, style.with(c), byUser, out)
                    i = end + 1
                    continue
                }
            }
            // Addresses are looked for only at the start of a word and outside code; checking for
            // h or w first avoids running the regex at every position.
            if (!style.code && (c == 'h' || c == 'H' || c == 'w' || c == 'W') && (i == 0 || !s[i - 1].isLetterOrDigit())) {
                val m = URL.matchAt(s, i)
                val url = m?.value?.trimEnd { it in URL_TRAIL }
                if (url != null && url.length > 4) {
                    flush()
                    out += style.span(url, link = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url)
                    // Advances by the trimmed length, so the trimmed trailing characters are
                    // scanned again as ordinary text or marks.
                    i += url.length
                    continue
                }
            }
            // Only the digits of a JID in the message's mentions become a mention; "@123" for
            // anyone else stays text, as does every @ run when strip passes no mentions.
            if (c == '@' && byUser.isNotEmpty()) {
                val m = MENTION.matchAt(s, i)
                val jid = m?.let { byUser[it.groupValues[1]] }
                if (m != null && jid != null) {
                    flush()
                    out += style.span(m.value, jid)
                    i += m.value.length
                    continue
                }
            }
            buf.append(c)
            i++
        }
        flush()
    }

    // A mark opens before a non-blank character and not inside a word.
    private fun opens(s: String, i: Int): Boolean =
        i + 1 < s.length && !s[i + 1].isWhitespace() && (i == 0 || !s[i - 1].isLetterOrDigit())

    // The same mark closes after a non-blank character and not inside a word; -1 when none does.
    private fun closing(s: String, i: Int): Int {
        val mark = s[i]
        for (j in i + 2 until s.length) {
            // The search starts at i + 2, so a pair encloses at least one character, and the first
            // mark that qualifies wins: in "*a* b*" the pair closes at index 2.
            if (s[j] == mark && !s[j - 1].isWhitespace() && (j + 1 == s.length || !s[j + 1].isLetterOrDigit())) {
                return j
            }
        }
        return -1
    }
}
