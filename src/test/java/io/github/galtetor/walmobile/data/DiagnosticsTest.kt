/*
 * Checks that reports written with write stay pending, newest first, until markSeen, after which
 * only reports written later are pending again.
 */
package io.github.galtetor.walmobile.data

import io.github.galtetor.walmobile.graph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @Test
    fun reportsArePendingNewestFirstUntilSeen() {
        val d = graph.diagnostics
        assertNull(d.pendingReport())
        d.write("crash", "first")
        d.write("crash", "second")
        assertEquals(2, d.dir.listFiles()!!.size)
        val both = d.pendingReport()!!
        // The range check needs "second" to be present and to come before "first": with "second"
        // at 0 and "first" at 40 it passes, while a missing "second" gives -1 and fails.
        assertTrue(both.indexOf("second") in 0 until both.indexOf("first"))
        d.markSeen()
        assertNull(d.pendingReport())
        // The pause keeps the third write's time apart from the moment that was marked seen.
        Thread.sleep(5)
        d.write("anr", "third")
        val fresh = d.pendingReport()!!
        assertTrue(fresh.contains("third"))
        assertFalse(fresh.contains("first"))
    }
}
