/*
 * Turns a WhatsApp-formatted string into Compose text. WaText.parse turns the string and mentions
 * into blocks. piecesOf groups those blocks into paragraphs, standalone quote lines and
 * preformatted blocks, and WaTextView lays the pieces out in a column. RichText and annotate build
 * one AnnotatedString per paragraph or quote, with span styles and link annotations. The room for
 * the bubble's time goes only to the last piece, as an invisible inline placeholder after its last
 * line.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.core.LineKind
import io.github.galtetor.walmobile.core.WaBlock
import io.github.galtetor.walmobile.core.WaText
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * This key must match in two places: the appendInlineContent in annotate and the inlineContent map
 * in RichText.
 */
private const val META_SLOT = "meta"

/**
 * Message text with WhatsApp formatting (bold, italic, strike, monospace, quotes, lists,
 * preformatted blocks), [mentions] and links. A non-zero [size] reserves that much room after
 * the last line, where the bubble draws its time.
 */
@Composable
fun WaTextView(text: String, mentions: List<String>? = null, modifier: Modifier = Modifier, size: TextUnit = 0.sp) {
    val colors = LocalWaColors.current
    // Parsing and grouping run again only when the text or the mentions change.
    val pieces = remember(text, mentions) { piecesOf(WaText.parse(text, mentions.orEmpty())) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the last piece gets the reserve. A Pre piece has no placeholder, so the reserve
        // goes unused when a Pre piece comes last.
        pieces.forEachIndexed { index, piece ->
            val reserve = if (index == pieces.lastIndex) size else 0.sp
            when (piece) {
                is Piece.Paragraph -> RichText(piece.lines, colors, colors.text, reserve)
                is Piece.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The row's IntrinsicSize.Min height lets this 3 dp bar fill exactly the
                    // height of the quoted text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(colors.muted))
                    RichText(listOf(piece.line), colors, colors.text2, reserve, Modifier.padding(start = 8.dp))
                }
                is Piece.Pre -> Text(
                    piece.text,
                    Modifier.clip(RoundedCornerShape(4.dp)).background(colors.quoteBg).padding(horizontal = 8.dp, vertical = 6.dp),
                    color = colors.text,
                    style = WaType.mono,
                )
            }
        }
    }
}

/** Groups parsed blocks: consecutive lines form a paragraph, each quote line stands alone. */
private fun piecesOf(blocks: List<WaBlock>): List<Piece> {
    // Lines build up in lines until a quote, a Pre block or the end closes the paragraph.
    val pieces = ArrayList<Piece>()
    var lines = ArrayList<WaBlock.Line>()
    // A new list replaces the old one instead of clearing it, because the Paragraph just added
    // keeps the old list.
    fun flush() {
        if (lines.isNotEmpty()) pieces.add(Piece.Paragraph(lines))
        lines = ArrayList()
    }
    // For example, [Line, Line, Quote, Line, Pre] becomes [Paragraph of 2, Quote, Paragraph of 1,
    // Pre].
    for (block in blocks) {
        when (block) {
            is WaBlock.Pre -> {
                flush()
                pieces.add(Piece.Pre(block.text))
            }
            is WaBlock.Line -> if (block.kind == LineKind.Quote) {
                flush()
                pieces.add(Piece.Quote(block))
            } else {
                lines.add(block)
            }
        }
    }
    // This flush keeps trailing lines that no quote or Pre block closed.
    flush()
    return pieces
}

@Composable
private fun RichText(lines: List<WaBlock.Line>, colors: WaColors, color: Color, reserve: TextUnit, modifier: Modifier = Modifier) {
    // The string is rebuilt only when the lines, the colours or the reserve change.
    val annotated = remember(lines, colors, reserve) { annotate(lines, colors, reserve) }
    // The placeholder is as wide as reserve and 1 sp high, aligned to the text bottom. Its content
    // is empty, so it only takes up space.
    val inline = if (reserve.value > 0f) {
        mapOf(META_SLOT to InlineTextContent(Placeholder(reserve, 1.sp, PlaceholderVerticalAlign.TextBottom)) {})
    } else {
        emptyMap()
    }
    Text(annotated, modifier, color = color, style = WaType.bubble, inlineContent = inline)
}

private fun annotate(lines: List<WaBlock.Line>, colors: WaColors, reserve: TextUnit): AnnotatedString = buildAnnotatedString {
    lines.forEachIndexed { index, line ->
        if (index > 0) append('\n')
        when (line.kind) {
            LineKind.Bullet -> append("•  ")
            // Without a marker, the number is the line's position in this paragraph, so the third
            // line gets "3. ".
            LineKind.Number -> append((line.marker ?: "${index + 1}.") + " ")
            else -> {}
        }
        for (span in line.spans) {
            // Null fields and Color.Unspecified leave the Text's own style and colour in place.
            // Mentions take accentOnPanel.
            val style = SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                textDecoration = if (span.strike) TextDecoration.LineThrough else null,
                fontFamily = if (span.code) FontFamily.Monospace else null,
                color = if (span.mention != null) colors.accentOnPanel else Color.Unspecified,
            )
            val link = span.link
            withStyle(style) {
                if (link != null) {
                    // The link style is applied inside the span style, so link colour and
                    // underline apply on top of it.
                    withLink(LinkAnnotation.Url(link, TextLinkStyles(SpanStyle(color = colors.link, textDecoration = TextDecoration.Underline)))) {
                        append(span.text)
                    }
                } else {
                    append(span.text)
                }
            }
        }
    }
    // " " is the alternate text for the placeholder, appended once after the last line.
    if (reserve.value > 0f) appendInlineContent(META_SLOT, " ")
}
