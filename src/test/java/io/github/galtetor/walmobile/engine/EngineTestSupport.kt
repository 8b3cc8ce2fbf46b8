/*
 * Shared helpers for the engine and UI tests: fixed chat ids, builders for message JSON and
 * message keys, and routines that drive Robolectric's main looper until a condition holds. until
 * is the one polling loop, and both onMain and startLogging rely on it. startLogging resets the
 * StandInWhatsAppWeb page and fills its account, then signs up and starts WaService from the
 * intent the app queued. It waits on graph.engine.status and, when linked, on the repo's
 * initial_sync_done state. Every helper reads and writes the shared app graph of the running
 * Robolectric application.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.app
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.signedUp
import io.github.galtetor.walmobile.stubs.StandInAccount
import io.github.galtetor.walmobile.stubs.StandInWhatsAppWeb
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Helpers of the engine tests (writer t2). */
const val ME = "491700000001@c.us"
const val ALICE = "491711111111@c.us"
const val BOB = "491722222222@c.us"
const val STATUS = "status@broadcast"

/** Page time (seconds) [minutes] ago. */
fun ago(minutes: Long): Long = System.currentTimeMillis() / 1000 - minutes * 60

/** A text message from the chat's peer (or from me) and its serialized id. */
fun text(chat: String, id: String, body: String, t: Long, fromMe: Boolean = false): JSONObject =
    StandInAccount.text(chat, if (fromMe) ME else chat, fromMe, id, body, t)

fun key(chat: String, id: String, fromMe: Boolean = false) = "${fromMe}_${chat}_$id"

/** Pumps the main looper (page frames, Main coroutines) until [cond] holds. */
fun until(what: String = "condition", timeoutMs: Long = 30_000, cond: () -> Boolean) {
    // The deadline is fixed once, so the time spent pumping counts toward timeoutMs.
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        // Checked before each pump, so a condition already true returns at once, and a stuck one
        // fails with an IllegalStateException naming [what].
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Page frames and Dispatchers.Main coroutines only make progress when the main looper
        // runs, so without this the condition could never change.
        ShadowLooper.idleMainLooper()
        // A short pause lets work on other threads advance between pumps.
        Thread.sleep(5)
    }
}

/** Runs [block] on the main dispatcher, pumping the looper meanwhile. */
fun <T> onMain(block: suspend () -> T): T {
    // runCatching keeps a failure inside the Deferred as a Result, so the job completes normally
    // and getOrThrow rethrows the exception on the test thread.
    val d = CoroutineScope(Dispatchers.Main).async { runCatching { block() } }
    // The block needs the main looper, which only until pumps, so awaiting it directly here would
    // never finish.
    until("main block") { d.isCompleted }
    // The Deferred is already complete, so runBlocking returns at once.
    return runBlocking { d.await() }.getOrThrow()
}

/** Every event the app emits from now on. */
fun recordEvents(): MutableList<ServerEvent> {
    // Synchronized because the collector may add from the emitting thread while the test thread
    // reads.
    val out = Collections.synchronizedList(ArrayList<ServerEvent>())
    // Unconfined starts collecting at once on the calling thread, so events emitted right after
    // this call are not missed.
    CoroutineScope(Dispatchers.Unconfined).launch { graph.events.flow.collect { out += it } }
    return out
}

/**
 * Signs up, applies [settings], and starts the logging service as the system would after
 * WaService.start; its engine loads the stand-in page holding the account [fill] builds (linked
 * as [ME] unless [linked] is false). Returns once the engine is Ready and synced (or shows the QR code).
 */
fun startLogging(linked: Boolean = true, settings: SettingsPatch? = null, fill: StandInAccount.() -> Unit = {}): Pair<StandInWhatsAppWeb, WaService> {
    val page = StandInWhatsAppWeb.reset()
    if (linked) page.account().linkedAs(ME, null)
    page.account().fill()
    signedUp()
    settings?.let { runBlocking { graph.api.applySettings(it) } }
    // Builds the service from the intent WaService.start left as the application's next started
    // service, and create() runs its onCreate.
    val service = Robolectric.buildService(WaService::class.java, shadowOf(app).nextStartedService).create().get()
    // An unlinked account stops at the QR code and never reaches Ready.
    val want = if (linked) WaState.Ready else WaState.Qr
    until("engine $want") { graph.engine.status.value.state == want }
    // Ready alone is not enough for tests that read history, so this also waits until the repo
    // records initial_sync_done.
    if (linked) until("first sync") { graph.repo.getState("initial_sync_done") != null }
    return page to service
}

/** The chat's logged messages as the app shows them (needs the vault unlocked). */
fun logged(chat: String): Map<String, Message> = runBlocking { graph.api.fetchMessages(chat).items }.associateBy { it.id }
