package io.github.galtetor.walmobile.engine

import androidx.webkit.JavaScriptReplyProxy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class PageBridge(scope: CoroutineScope, val onMessage: suspend (Int, JsonObject) -> Unit) {
    @Volatile
    var page: Int = 0

    @Volatile
    var proxy: JavaScriptReplyProxy? = null

    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /** Incoming page frames, handled in order on Dispatchers.Default. */
    val inbox = Channel<Pair<String, JavaScriptReplyProxy>>(Channel.UNLIMITED)
    /** Calls waiting for their reply, by request id. */
    val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonElement>>()
    private val nextId = AtomicInteger(1)

    /** Sends an operation to the page and waits up to [timeoutMs] for its reply. */
    suspend fun call(op: String, args: JsonObject = JsonObject(emptyMap()), timeoutMs: Long): JsonElement {
        // Read once into a local so the proxy cannot turn null between this check and the post.
        val proxy = proxy ?: throw PageError("WhatsApp Web is not loaded")
        val id = nextId.getAndIncrement()
        val deferred = CompletableDeferred<JsonElement>()
        // Registered before posting, so a reply that arrives at once still finds its waiter.
        pending[id] = deferred
        val msg = buildJsonObject {
            put("id", id)
            put("op", op)
            put("args", args)
        }.toString()
        try {
            // The reply proxy must be used on the main thread.
            withContext(Dispatchers.Main) { proxy.postMessage(msg) }
            // The timeout covers only the wait for the reply, not the post.
            return withTimeout(timeoutMs) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            throw PageError("$op timed out")
        } catch (e: CancellationException) {
            // A cancelled caller is no bridge failure, though CancellationException is an IllegalStateException.
            throw e
        } catch (e: IllegalStateException) {
            throw PageError("bridge unavailable")
        } finally {
            // Runs after success, timeout and error alike, so no entry outlives its call.
            pending.remove(id)
        }
    }

    /** Fails every waiting call with [reason]. */
    fun failAll(reason: String) {
        // Iterates a snapshot of the keys, and each waiter is failed only if it is still
        // registered.
        for (id in pending.keys.toList()) {
            pending.remove(id)?.completeExceptionally(PageError(reason))
        }
    }

    init {
        // Each frame is handled in order; the engine's onMessage keeps one failing frame from
        // ending the loop for later frames.
        scope.launch(Dispatchers.Default) { dispatchInbox() }
    }
}

private fun JsonElement?.str(): String? = this?.jsonPrimitive?.contentOrNull

private fun JsonElement?.int(): Int? {
    val value = this?.jsonPrimitive?.longOrNull ?: return null
    // Out-of-range values become null rather than wrapping; 4294967296 would otherwise truncate to
    // 0.
    return if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) value.toInt() else null
}

// Route page messages from the inbox. A hello marks a page reload: adopt the new proxy,
// fail the pending calls, then pass the hello on.
private suspend fun PageBridge.dispatchInbox() {
    for ((rawJson, sourceProxy) in inbox) {
        // Malformed JSON and non-object messages are skipped without stopping the loop.
        val o = try {
            json.decodeFromString(JsonElement.serializer(), rawJson)
        } catch (e: Exception) {
            null
        } as? JsonObject ?: continue
        when {
            o["t"].str() == "hello" -> {
                // The proxy is switched before pending calls fail, so later messages from the
                // reloaded page pass the live-proxy check; onMessage receives the incremented page
                // number.
                proxy = sourceProxy; page++
                failAll("page reloaded")
                onMessage(page, o)
            }
            o["t"].str() == "res" -> {
                // A reply without an integer id cannot be matched and is dropped.
                val id = o["id"].int() ?: continue
                // Removing the waiter completes it at most once; an unknown or repeated id is
                // ignored.
                pending.remove(id)?.let { w ->
                    if (o["ok"].str() == "true") w.complete(o["data"] ?: JsonNull)
                    else w.completeExceptionally(PageError(o["error"].str() ?: "page error", o["code"].str()))
                }
            }
            sourceProxy === proxy -> onMessage(page, o)   // live proxy; a stale proxy is suppressed
        }
    }
}
