package io.github.galtetor.walmobile.ui.components

import io.github.galtetor.walmobile.core.WaBlock.Line

/** A block of formatted text: a paragraph, a preformatted block or a quote. */
sealed interface Piece {
    data class Paragraph(val lines: List<Line>) : Piece
    data class Pre(val text: String) : Piece
    /**
     * A quote holds exactly one line, while a paragraph holds several.
     */
    data class Quote(val line: Line) : Piece
}
