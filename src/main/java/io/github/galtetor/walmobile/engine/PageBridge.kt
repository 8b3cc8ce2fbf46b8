package io.github.galtetor.walmobile.engine

import androidx.webkit.internal.JavaScriptReplyProxyImpl
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal class PageBridge(scope: CoroutineScope, private val onMessage: (String) -> Unit) {
    @Volatile
    var page: Int = 0

    @Volatile
    var proxy: JavaScriptReplyProxyImpl? = null

    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /** Incoming page frames, handled in order on Dispatchers.Default. */
    val inbox = Channel<String>(Channel.UNLIMITED)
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
        // runCatching keeps one failing frame from ending the loop for later frames.
        scope.launch(Dispatchers.Default) { for (msg in inbox) runCatching { onMessage(msg) } }
    }
}
