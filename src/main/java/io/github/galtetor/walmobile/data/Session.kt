/*
 * Bundles the objects that live only while the vault is open: a main-thread coroutine scope, an
 * image loader that reads stored media through the graph's media access, an audio controller made
 * on demand, and the search bridge. Chat lists and searches go straight to the graph's API. Chats
 * with no stored name get a label built from their id. A screen's failed load passes through fail,
 * which logs it, writes unexpected errors to diagnostics and turns the error into display text.
 */
package io.github.galtetor.walmobile.data

import android.util.Log
import coil3.ImageLoader
import coil3.gif.AnimatedImageDecoder
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.media.AudioController
import io.github.galtetor.walmobile.media.WalmFetcher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicLong

/**
 * What exists only while the vault is unlocked: created by [AppController] on unlock and torn
 * down on lock (audio, image loader, [scope]).
 */
class Session(val graph: AppGraph) {
    /** Distinct for every session of the process, so screens keyed on it start afresh. */
    val id: Long = ids.incrementAndGet()

    /**
     * SupervisorJob keeps one failing child from cancelling the others; everything launched here
     * ends when this scope is cancelled.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Loads stored media and avatars (walm://media/{id}), decrypted in memory only; animated
     *  images (GIF, WebP) are decoded as animations. */
    val imageLoader: ImageLoader = ImageLoader.Builder(graph.context)
        .components {
            add(WalmFetcher.Factory(graph.mediaAccess))
            add(AnimatedImageDecoder.Factory())
        }
        .build()

    /**
     * The Lazy is kept as its own object, not just used through a delegate, so audioUsed can ask
     * isInitialized without creating the controller.
     */
    private val audioLazy = lazy { AudioController(graph.context, graph.mediaAccess, scope) }

    /** Voice notes and audio messages; made on first use. */
    val audio: AudioController by audioLazy

    /** True once [audio] was made, so teardown releases only a player that exists. */
    val audioUsed: Boolean get() = audioLazy.isInitialized()

    /** The search screen's entry to the log. */
    val bridge = Bridge()

    inner class Bridge {
        suspend fun searchMessages(q: String): SearchResponse = graph.api.search(q)
    }

    /** Every logged chat. */
    suspend fun chats(): List<ChatSummary> = graph.api.chats()

    /** Gives each chat without a stored name a label made from its id. */
    fun enrichChatsWithLabels(chats: List<ChatSummary>): List<ChatSummary> =
        chats.map { if (it.name.isBlank()) it.copy(name = labelOf(it.id)) else it }

    /** Chats archived from this device during this session. Nothing in the app archives a chat
     *  yet, so the set stays empty. */
    fun locallyArchivedJids(): Set<String> = emptySet()

    /** Records a failure of a screen's load and returns the text to show for it. Expected
     *  errors ([ApiException]) are only shown; others also go to the diagnostics folder. */
    fun fail(tag: String, t: Throwable): String {
        // Cancellation is passed on rather than reported, so a cancelled load is neither logged
        // nor shown as an error.
        if (t is CancellationException) throw t
        Log.w("walm", tag, t)
        // runCatching keeps a failing diagnostics write from replacing the error being reported.
        if (t !is ApiException) runCatching { graph.diagnostics.write("error", "$tag\n\n${describe(t)}") }
        return t.userMessage()
    }

    private companion object {
        val ids = AtomicLong()

        /** "+<number>" for a person, "Group" for a group, "Status" for the status chat. */
        fun labelOf(jid: String): String {
            val user = jid.substringBefore('@')
            return when {
                jid == "status@broadcast" -> "Status"
                jid.endsWith("@g.us") -> "Group"
                user.isNotEmpty() && user.all { it.isDigit() } -> "+$user"
                else -> user.ifEmpty { jid }
            }
        }
    }
}
