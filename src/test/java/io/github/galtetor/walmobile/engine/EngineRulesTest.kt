/*
 * Exercises the pieces the engine jobs use, one at a time. Messages are built as org.json objects,
 * converted by json() and fed straight to the engine's ingest. Sync and media run through
 * startLogging and are read back from the repo and from recorded ServerEvents. PageBridge is
 * driven apart from any WebView: frames enter its inbox paired with a Proxy that records what the
 * bridge posts. A test reads each request's id from Proxy.sent and answers it with a res frame
 * carrying that id.
 */
package io.github.galtetor.walmobile.engine

import android.content.ContentValues
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewOutcomeReceiver
import io.github.galtetor.walmobile.core.MediaStatus
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.core.SyncProgress
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.signedUp
import io.github.galtetor.walmobile.stubs.StandInAccount
import java.util.Collections
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Rules the engine jobs rest on: ingest of edits and revokes, sync order and progress, media statuses, the page bridge. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    /**
     * Round-trips through the JSON text to turn an org.json object into the kotlinx JsonObject
     * that ingest takes.
     */
    private fun json(o: JSONObject): JsonObject = Json.parseToJsonElement(o.toString()).jsonObject

    /** [raw] as edited by key [editKey]. */
    private fun edited(raw: JSONObject, editKey: String) = raw.put("latestEditMsgKey", JSONObject().put("fromMe", false)
        .put("remote", ALICE).put("id", editKey).put("_serialized", key(ALICE, editKey))).put("latestEditSenderTimestampMs", 1_000L)

    /**
     * A revoked message as the page reports it: the text message with type "revoked" and no body.
     */
    private fun revoked(id: String) = text(ALICE, id, "", ago(5)).put("type", "revoked").apply { remove("body") }

    @Test
    fun ingestEditsAndRevokesWithoutPriorCopy() {
        signedUp()
        val ingest = graph.engine.ingest
        val e1 = key(ALICE, "E1")
        fun edits() = runBlocking { graph.api.edits(e1) }.map { it.text }
        // Each edit call passes the raw message with its edit key, the new text and the former
        // text, here v2 and v1 under key K1.
        runBlocking {
            // An edit of a message never logged logs it as it is now, the former text as history.
            ingest.edit(json(edited(text(ALICE, "E1", "v2", ago(9)), "K1")), "v2", "v1", false)
            assertEquals("v2", logged(ALICE)[e1]!!.text)
            assertNotNull(logged(ALICE)[e1]!!.editedAt)
            assertEquals(listOf("v1"), edits())
            // The same edit seen again is applied once; the next one moves the current text to history.
            ingest.edit(json(edited(text(ALICE, "E1", "v2", ago(9)), "K1")), "v2", "v1", false)
            // Seen again under the same edit key K1, the edit leaves the history at one entry.
            assertEquals(listOf("v1"), edits())
            // A new key, K2, with v3 moves v2 into history after v1.
            ingest.edit(json(edited(text(ALICE, "E1", "v3", ago(9)), "K2")), "v3", "v2", false)
            assertEquals("v3", logged(ALICE)[e1]!!.text)
            assertEquals(listOf("v1", "v2"), edits())

            // A revoke without "before" of an unknown message logs the revoked stub, marked deleted.
            ingest.revoke(json(revoked("R1")), null)
            assertNotNull(logged(ALICE)[key(ALICE, "R1")]!!.deletedAt)
            // Of a logged message: the copy stays, marked once (by an admin here).
            ingest.message(json(text(ALICE, "R2", "keep me", ago(8))), Source.Live)
            // The subtype "admin" is recorded as who deleted the message, while the logged text
            // stays.
            ingest.revoke(json(revoked("R2").put("subtype", "admin")), null)
            val first = logged(ALICE)[key(ALICE, "R2")]!!
            assertEquals("keep me" to "admin", first.text to first.deletedBy)
            // After the pause, a second marking would give a later deletedAt, which the check
            // below would catch.
            Thread.sleep(5)
            ingest.revoke(json(revoked("R2")), null)
            assertEquals(first.deletedAt, logged(ALICE)[key(ALICE, "R2")]!!.deletedAt)
        }
    }

    /**
     * The walk starts with the pinned chat, although its only message is the oldest, and then goes
     * newest first: Alice (ago 5), Bob (ago 50), then the empty chat. The status chat is passed
     * over while logStatus is false.
     */
    @Test
    fun syncWalksPinnedThenNewestSkipsStatusAndCountsProgress() {
        val pin = "491733333333@c.us"
        val empty = "491744444444@c.us"
        val events = recordEvents()
        val (page, _) = startLogging(settings = SettingsPatch(logStatus = false)) {
            chat(pin, "Pinned", false, true, false).message(text(pin, "P1", "old", ago(100)))
            message(text(ALICE, "A1", "new", ago(5)))
            message(text(BOB, "B1", "mid", ago(50)))
            chat(empty, "Empty")
            message(StandInAccount.text(STATUS, ALICE, false, "S1", "status", ago(1)))
        }
        // Five chats make the total. The reports 0, 1, 3, 4 and 5 leave out step 2, the one taken
        // by the skipped status chat, whose message is the newest after the pinned chat.
        fun progress() = events.filterIsInstance<ServerEvent.SyncProgressChanged>().map { it.sync }
        // Events up to the first null progress belong to the history pass, and their ChatUpdate
        // events give the order in which the chats were walked.
        val walked = events.takeWhile { it != ServerEvent.SyncProgressChanged(null) }
            .filterIsInstance<ServerEvent.ChatUpdate>().map { it.chatId }
        assertEquals(listOf(pin, ALICE, BOB, empty), walked)
        // The skipped status chat counts toward the total without a report of its own.
        assertEquals(listOf(0, 1, 3, 4, 5).map { SyncProgress("history", it, 5) } + null, progress())

        // History depth 0 stores the chats only; a reconcile counts only the chats it picked.
        runBlocking { graph.api.applySettings(SettingsPatch(historyPerChat = 0)) }
        // Fetch calls are counted before the pass to show that a depth of 0 adds none.
        val fetches = page.ops().count { it == "fetchMessages" }
        events.clear()
        onMain { graph.engine.sync.historyPass() }
        assertEquals(fetches, page.ops().count { it == "fetchMessages" })
        // The last report before the closing null still reaches 5 of 5.
        assertEquals(SyncProgress("history", 5, 5), progress().dropLast(1).last())
        events.clear()
        onMain { graph.engine.sync.reconcile() }
        // The reconcile reports against 4, the chats it picked, stepping from 0 to 4 before null.
        assertEquals((0..4).map { SyncProgress("reconcile", it, 4) } + null, progress())
    }

    @Test
    fun mediaQueueStatusesSizeLimitAndLiveFirst() {
        fun media(id: String, t: Long) = StandInAccount.mediaMessage(ALICE, ALICE, false, id, "image", "image/png", null, null, t)
        val big = ByteArray(2_000_000) { 3 }
        // With downloadHistoryMedia false, the four history images are marked Skipped instead of
        // fetched; at 2,000,000 bytes each they are also above the 1 MB limit.
        val (page, _) = startLogging(settings = SettingsPatch(mediaMaxMb = 1, downloadHistoryMedia = false)) {
            for (i in 1..4) message(media("H$i", ago(60L - i))).media(key(ALICE, "H$i"), big, "image/png", null)
        }
        // Registers the message on the account and adds its media, or for null a direct path with
        // nothing behind it, then delivers the message live. The raw object is returned so a test
        // can change it afterwards.
        fun live(id: String, bytes: ByteArray?): JSONObject {
            val raw = media(id, ago(1))
            page.account().message(raw)
            if (bytes != null) page.account().media(key(ALICE, id), bytes, "image/png", null) else raw.put("directPath", "/v/gone")
            page.receive(raw)
            return raw
        }
        fun row(id: String) = graph.repo.getMessage(key(ALICE, id))
        fun status(id: String) = logged(ALICE)[key(ALICE, id)]?.media?.status
        assertEquals(MediaStatus.Skipped, status("H1"))

        // 1024 * 1024 bytes is exactly 1 MB, and the file still downloads, so the limit includes
        // its own value.
        live("X1", ByteArray(1024 * 1024) { 1 }) // exactly "media max MB"
        live("W1", byteArrayOf(1)).put("isViewOnce", true) // the page finds it view-once
        live("U1", null) // the page no longer has its media
        // U1's first try fails but leaves it pending, with one attempt counted.
        until("first tries") { status("X1") == MediaStatus.Downloaded && status("W1") == MediaStatus.ViewOnce && row("U1")?.mediaAttempts == 1 }
        assertTrue(row("W1")!!.isViewOnce)
        assertEquals("pending", row("U1")!!.mediaStatus)
        ShadowLooper.idleMainLooper(5, SECONDS) // retried after its back-off, then final
        until("unavailable") { status("U1") == MediaStatus.Unavailable }
        // The second attempt is the last one: U1 ends Unavailable after two attempts.
        assertEquals(2, row("U1")!!.mediaAttempts)

        // Live downloads go ahead of queued history.
        runBlocking { graph.api.applySettings(SettingsPatch(mediaMaxMb = 3)) }
        // At 3 MB (3,145,728 bytes) the 2,000,000-byte history images fit. Pausing the queue keeps
        // the four history downloads and the live one waiting together until resume.
        val queue = graph.engine.media
        queue.pause()
        for (i in 1..4) {
            graph.repo.updateMessage(key(ALICE, "H$i"), ContentValues().apply { put("media_status", "pending") })
            queue.enqueue(key(ALICE, "H$i"), Priority.History)
        }
        live("L1", byteArrayOf(9, 9))
        // L1 must be pending, and so queued after the history entries, before the queue resumes.
        until("live queued") { row("L1")?.mediaStatus == "pending" }
        // Recording starts here, so only downloads made after resume are ordered.
        val events = recordEvents()
        queue.resume()
        until("all downloaded") { (1..4).all { row("H$it")!!.mediaId != null } && row("L1")!!.mediaId != null }
        val order = events.filterIsInstance<ServerEvent.MessageUpdate>().filter { it.reason == "media" }.map { it.messageId }
        // The live L1 was queued last, yet it is downloaded first.
        assertEquals(key(ALICE, "L1"), order.first())
    }

    /**
     * Records each text frame the bridge posts as parsed JSON; binary frames and scripts are
     * ignored.
     */
    private class Proxy : JavaScriptReplyProxy() {
        val sent: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
        override fun postMessage(message: String) { sent += Json.parseToJsonElement(message).jsonObject }
        override fun postMessage(arrayBuffer: ByteArray) = Unit
        override fun executeJavaScript(script: String, callback: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?) = Unit
        /**
         * Returns the id of the first posted request whose op matches, which is used to build its
         * reply.
         */
        fun id(op: String) = sent.first { it["op"]!!.jsonPrimitive.content == op }["id"]!!.jsonPrimitive.int
    }

    @Test
    fun pageBridgeMatchesRepliesByIdTimesOutAndFailsWaiters() {
        // SupervisorJob keeps one failing call from cancelling the other calls in the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val seen = Collections.synchronizedList(ArrayList<Pair<Int, String>>())
        // The callback receives the page number and each frame that is passed on; only the frame
        // type t is kept.
        val bridge = PageBridge(scope) { page, m -> seen += page to m["t"]!!.jsonPrimitive.content }
        // runCatching turns a failed call into a Result, so the test can read the PageError.
        fun call(op: String, timeoutMs: Long = 60_000) = scope.async { runCatching { bridge.call(op, timeoutMs = timeoutMs) } }
        fun result(d: Deferred<Result<*>>): Result<*> {
            until("reply") { d.isCompleted }
            return runBlocking { d.await() }
        }
        fun error(d: Deferred<Result<*>>) = result(d).exceptionOrNull() as PageError

        // Before any hello there is no page, so a call fails at once.
        assertEquals("WhatsApp Web is not loaded", error(call("ping")).message)
        val a = Proxy()
        // The hello from proxy a opens page 1, to which later calls are posted.
        bridge.inbox.trySend("""{"t":"hello","v":1}""" to a)
        until("hello") { seen.size == 1 }
        val one = call("one")
        val two = call("two")
        until("sent") { a.sent.size == 2 }
        // Replies arrive out of order, and the one with unknown id 999 is ignored. Each reply
        // reaches only the caller whose id it carries, and res frames are never passed to the
        // callback.
        bridge.inbox.trySend("""{"t":"res","id":${a.id("two")},"ok":true,"data":"B"}""" to a)
        bridge.inbox.trySend("""{"t":"res","id":999,"ok":true,"data":"X"}""" to a)
        bridge.inbox.trySend("""{"t":"res","id":${a.id("one")},"ok":false,"error":"nope","code":"not_found"}""" to a)
        assertEquals(JsonPrimitive("B"), result(two).getOrThrow())
        assertEquals("nope" to "not_found", error(one).let { it.message to it.code })

        val slow = call("slow", timeoutMs = 1_000)
        until("sent") { a.sent.size == 3 }
        // Advancing the main looper by the 1 s timeout fails the call with "slow timed out".
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals("slow timed out", error(slow).message)
        val waiting = call("wait")
        until("sent") { a.sent.size == 4 }
        bridge.failAll("gone")
        assertEquals("gone", error(waiting).message)
        // failAll fails every waiter and leaves no pending entry.
        assertTrue(bridge.pending.isEmpty())
        // A caller cancelled while it waits ends cancelled, not with a bridge failure.
        var thrown: Throwable? = null
        val cancelled = scope.launch { try { bridge.call("cancelled", timeoutMs = 60_000) } catch (e: Throwable) { thrown = e } }
        until("sent") { a.sent.size == 5 }
        cancelled.cancel()
        until("cancelled") { cancelled.isCompleted }
        assertTrue(thrown.toString(), thrown is CancellationException)

        // A new document fails what waits; frames of the old one are no longer passed on.
        val left = call("left")
        until("sent") { a.sent.size == 6 }
        val b = Proxy()
        // The hello from proxy b opens page 2 and fails what waited on page 1 with "page
        // reloaded".
        bridge.inbox.trySend("""{"t":"hello","v":1}""" to b)
        assertEquals("page reloaded", error(left).message)
        bridge.inbox.trySend("""{"t":"message"}""" to a)
        bridge.inbox.trySend("""{"t":"ack"}""" to b)
        until("frames") { seen.size == 3 }
        // The frame from the old proxy a is dropped, so only the two hellos and b's ack were
        // passed on, each with its page number.
        assertEquals(listOf(1 to "hello", 2 to "hello", 2 to "ack"), seen.toList())
    }
}
