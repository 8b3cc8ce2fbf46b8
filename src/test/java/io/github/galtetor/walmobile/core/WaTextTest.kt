/*
 * Checks WaText.parse, which splits message text into line blocks and preformatted blocks with
 * styled spans. It also checks WaText.strip, which returns the plain text with the marks removed.
 */
package io.github.galtetor.walmobile.core

import io.github.galtetor.walmobile.core.WaBlock.Line
import io.github.galtetor.walmobile.core.WaBlock.Pre
import io.github.galtetor.walmobile.core.WaBlock.Span
import org.junit.Assert.assertEquals
import org.junit.Test

class WaTextTest {
    /**
     * A single-line text parses to one Line. single throws if parse returns more or fewer blocks,
     * and the cast fails for a Pre.
     */
    private fun spans(text: String, mentions: List<String> = emptyList()) =
        (WaText.parse(text, mentions).single() as Line).spans

    @Test
    fun inlineMarks() {
        // Marks nest: the underscores inside the asterisks make c both bold and italic, and spans
        // split wherever the styling changes.
        assertEquals(
            listOf(Span("a "), Span("b ", bold = true), Span("c", bold = true, italic = true), Span(" "), Span("d", strike = true)),
            spans("a *b _c_* ~d~"),
        )
        // Code is kept as written; ``` inside a line is code too.
        assertEquals(listOf(Span("*x*", code = true), Span(" "), Span("ls -a", code = true), Span(" now")), spans("`*x*` ```ls -a``` now"))
        // No mark inside a word, before a blank, or without its closer.
        assertEquals(listOf(Span("2*3*4 snake_case_name * a* _open")), spans("2*3*4 snake_case_name * a* _open"))
    }

    @Test
    fun mentionsAndLinks() {
        // A mention counts only when its number is in the mentions list. A bare www link gets an
        // https scheme and leaves out the trailing comma, and a link inside asterisks is also
        // bold.
        assertEquals(
            listOf(Span("@111", mention = "111@c.us"), Span(" @222 see "), Span("www.x.com/a", link = "https://www.x.com/a"),
                Span(", "), Span("https://y.org", bold = true, link = "https://y.org")),
            spans("@111 @222 see www.x.com/a, *https://y.org*", listOf("111@c.us")),
        )
    }

    @Test
    fun blocks() {
        // Covers CRLF endings and an asterisk with a space at line start, which is a bullet, not
        // bold. The number marker is kept, a fence still counts with spaces around it, and the
        // lines between fences become one Pre.
        val text = "> q\r\n* b\n- c\n12. n\np\n  ```\nval x = 1\n```  \nafter"
        assertEquals(
            listOf(
                Line(LineKind.Quote, listOf(Span("q"))),
                Line(LineKind.Bullet, listOf(Span("b"))),
                Line(LineKind.Bullet, listOf(Span("c"))),
                Line(LineKind.Number, listOf(Span("n")), "12."),
                Line(LineKind.P, listOf(Span("p"))),
                Pre("val x = 1"),
                Line(LineKind.P, listOf(Span("after"))),
            ),
            WaText.parse(text, emptyList()),
        )
    }

    @Test
    fun strip() {
        // strip drops marks, quote signs and fences, turns a dash bullet into a bullet sign, and
        // keeps number markers.
        assertEquals("Hi there\n• item\n3. three\nq\ncode", WaText.strip("*Hi* _there_\n- item\n3. three\n> q\n```\ncode\n```"))
    }
}
