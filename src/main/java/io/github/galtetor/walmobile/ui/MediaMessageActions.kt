/*
 * Implements MessageActions: open, save and jump calls pass straight to caller-supplied lambdas,
 * document opening is launched in the given scope, and edits and media retry call the session
 * graph's api through io.
 */
package io.github.galtetor.walmobile.ui

import android.content.Context
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.QuotedMessage
import io.github.galtetor.walmobile.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MediaMessageActions(
    private val onView: (Message) -> Unit,
    private val save: (Message) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: Session,
    private val jump: (QuotedMessage) -> Unit,
) : MessageActions {
    /**
     * The api is looked up on each call rather than at construction, so it follows the session's
     * current graph.
     */
    override suspend fun edits(messageId: String) = session.graph.api.let { api ->
        io { api.edits(messageId) }
    }

    override suspend fun retryMedia(messageId: String) {
        val api = session.graph.api
        io { api.retryMedia(messageId) }
    }

    override fun openDocument(message: Message) {
        // Returns at once; the document opens later, within the lifetime of scope.
        scope.launch {
            openMessageDocument(context, session, message)
        }
    }

    override fun openMedia(message: Message) {
        onView(message)
    }

    override fun saveMedia(message: Message) {
        save(message)
    }

    override fun jumpTo(quote: QuotedMessage) {
        jump(quote)
    }
}

/** Runs [block] on the IO dispatcher: the local api reads the database. */
private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
