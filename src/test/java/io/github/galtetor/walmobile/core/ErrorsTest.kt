/*
 * Checks how userMessage rounds the retry wait. 89 s stays in seconds, 150 s is 2.5 min rounded up
 * to 3, 5399 s rounds to 90 min, and 5400 s is 1.5 h rounded to 2. A zero or null wait adds no
 * suffix, and a blank message gives the fallback text.
 */
package io.github.galtetor.walmobile.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorsTest {
    @Test
    fun userMessageAddsRoundedRetryWait() {
        fun m(retryAfter: Int?) = ApiException("rate_limited", "Too many tries.", retryAfter).userMessage()
        assertEquals("Too many tries. (try again in 89s)", m(89))
        assertEquals("Too many tries. (try again in 3 min)", m(150))
        assertEquals("Too many tries. (try again in 90 min)", m(5399))
        assertEquals("Too many tries. (try again in 2 h)", m(5400))
        assertEquals("Too many tries.", m(0))
        assertEquals("Too many tries.", m(null))
        assertEquals("boom", RuntimeException("boom").userMessage())
        assertEquals("Something went wrong.", RuntimeException(" ").userMessage())
    }
}
