/*
 * Checks the local api's paging and search over messages logged through the engine's ingest as
 * Source.History. Each message is built with StandInAccount.text and converted from org.json into
 * a kotlinx JsonObject. fetchMessages pages with before, after and around cursors, and deletedFeed
 * has its own before cursor. search matches text regardless of case and accents, newest first,
 * optionally within one chat.
 */
package io.github.galtetor.walmobile.store

import androidx.test.core.app.ApplicationProvider
import io.github.galtetor.walmobile.WaLoggerApp
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.engine.Source
import io.github.galtetor.walmobile.stubs.StandInAccount
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Paging cursors and search matching of the local api, on messages logged by the engine's ingest. */
@RunWith(RobolectricTestRunner::class)
class PagingSearchRulesTest {
    /**
     * The graph of the Robolectric application, read once per test instance.
     */
    private val graph = ApplicationProvider.getApplicationContext<WaLoggerApp>().graph
    private val api get() = graph.api
    private val a = "491715151515@c.us"
    private val b = "491716161616@c.us"

    @Before
    fun vault() {
        // Runs before each test, so every test logs into a newly created vault.
        runBlocking { graph.vault.create("paging-rules-1") }
    }

    /** Logs a text message; [t] in seconds, so equal [t] gives equal ts (rowid breaks the tie). */
    private fun log(chat: String, id: String, body: String, t: Long) = runBlocking {
        // The JSON text is re-parsed into a kotlinx JsonObject, the form ingest takes.
        val raw = StandInAccount.text(chat, chat, false, id, body, t).toString()
        graph.engine.ingest.message(Json.parseToJsonElement(raw).jsonObject, Source.History)
    }

    /**
     * Same form as the incoming-message ids ingest stores.
     */
    private fun key(chat: String, id: String) = "false_${chat}_$id"

    @Test
    fun pagingCursorsVisitEveryMessageOnceInOrder() = runBlocking {
        // Three messages share t = 200 and two share 400, so their order within a time rests on
        // rowid, which follows logging order.
        val times = longArrayOf(100, 200, 200, 200, 300, 400, 400)
        times.forEachIndexed { i, t -> log(a, "P$i", "p$i", t) }
        // A message in the other chat at 250 falls inside a's time range and must not show in a's
        // pages.
        log(b, "X", "other chat", 250)
        val all = times.indices.map { key(a, "P$it") }

        // Newest page first, then older pages through nextBefore: each message once, oldest first.
        var page = api.fetchMessages(a, limit = 3)
        // The newest page has nothing after it.
        assertNull(page.nextAfter)
        val walked = ArrayList(page.items.map { it.id })
        while (page.nextBefore != null) {
            page = api.fetchMessages(a, before = page.nextBefore, limit = 3)
            // Older pages go in front, so walked stays oldest first.
            walked.addAll(0, page.items.map { it.id })
        }
        assertEquals(all, walked)
        // Around a message in the middle of equal times, then outwards both ways.
        val around = api.fetchMessages(a, around = key(a, "P2"), limit = 2)
        // The page is the target with one neighbour on each side; P1 and P3 share its time of 200
        // and are placed by rowid.
        assertEquals(listOf("P1", "P2", "P3").map { key(a, it) }, around.items.map { it.id })
        val older = api.fetchMessages(a, before = around.nextBefore, limit = 10)
        val newer = api.fetchMessages(a, after = around.nextAfter, limit = 10)
        // around's cursors continue exactly at its edges, so the three pages join with no gap or
        // overlap.
        assertEquals(all, (older.items + around.items + newer.items).map { it.id })
        assertNull(older.nextBefore)
        assertNull(newer.nextAfter)
        // At the start of the chat the page keeps the oldest message and points no further back.
        val edge = api.fetchMessages(a, around = key(a, "P1"), limit = 2)
        // P1 has only P0 before it, so the page still holds three messages, and nextBefore is null
        // because P0 is the oldest.
        assertEquals(listOf("P0", "P1", "P2").map { key(a, it) }, edge.items.map { it.id })
        assertNull(edge.nextBefore)
        // Bad cursors and foreign messages are refused.
        for (bad in listOf("12_x", "-1_2", "1_2_3")) {
            assertEquals("validation", runCatching { api.fetchMessages(a, before = bad) }.exceptionOrNull().let { (it as ApiException).code })
        }
        // around must name a message of the chat being read, so one from b gives not_found.
        assertEquals("not_found", runCatching { api.fetchMessages(a, around = key(b, "X")) }.exceptionOrNull().let { (it as ApiException).code })

        // Deleted feed: latest deletion first, equal times by rowid, [limit] at a time.
        val deletedAt = mapOf("P0" to 10L, "P1" to 20L, "P2" to 20L, "P3" to 20L, "P5" to 30L)
        // Deletion times are written straight into the table, and P4 and P6 stay undeleted, so
        // they must not appear.
        for ((id, at) in deletedAt) graph.repo.exec("UPDATE messages SET deleted_at = ? WHERE id = ?", at, key(a, id))
        val feed = ArrayList<String>()
        var before: String? = null
        do {
            val p = api.deletedFeed(before, limit = 2)
            feed += p.items.map { it.message.id }
            before = p.nextBefore
        } while (before != null)
        // P5 at 30 leads, then P3, P2 and P1 at 20 in descending rowid, then P0 at 10.
        assertEquals(listOf("P5", "P3", "P2", "P1", "P0").map { key(a, it) }, feed)
    }

    @Test
    fun searchIgnoresCaseAndAccentsAndKeepsToTheChat() = runBlocking {
        log(a, "S1", "Crème brûlée tonight?", 1000)
        log(b, "S2", "creme brulee, sure", 1001)
        // È is spelled here as E plus a combining grave accent, unlike S1's precomposed è, and
        // must still match.
        log(a, "S3", "CRE\u0300ME again", 1002)
        log(a, "S4", "cream cheese", 1003)
        // More than one read batch lies between the newest messages and the oldest hit.
        for (i in 1..520) log(b, "N$i", "noise $i", 2000L + i)
        // Expected hits newest first across both chats, while S4's "cream" must not match.
        val creme = listOf(key(a, "S3"), key(b, "S2"), key(a, "S1"))
        // The queries vary case, surrounding spaces and precomposed versus combining accents, and
        // all give the same hits.
        for (q in listOf("creme", "CRÈME", " Crème ", "cre\u0300me")) {
            assertEquals(q, creme, api.search(q).hits.map { it.message.id })
        }
        // Within one chat only that chat's messages are found.
        assertEquals(listOf(key(a, "S3"), key(a, "S1")), api.search("crème", a).hits.map { it.message.id })
        // An accent on the e but none on the u still matches S1's text, since accents are ignored
        // on both sides.
        assertEquals(listOf(key(a, "S1")), api.search("brulée", a).hits.map { it.message.id })
        // limit caps the number of hits.
        assertEquals(1, api.search("creme", limit = 1).hits.size)
        // Only spaces trim to an empty query, which finds nothing.
        assertEquals(0, api.search("  ").hits.size)
    }
}
