package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.QuotedMessage
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.store.MessageEdit

/**
 * What a message bubble can ask of the screen that shows it: the edit history, a retry of its
 * media download, opening or saving the media, and a jump to the message it quotes.
 */
interface MessageActions {
    suspend fun edits(messageId: String): List<MessageEdit>

    suspend fun retryMedia(messageId: String)

    fun openDocument(message: Message)

    fun openMedia(message: Message)

    fun saveMedia(message: Message)

    fun jumpTo(quote: QuotedMessage)
}

/** The sender the composer and the message menu act through. */
val LocalMessageSender = staticCompositionLocalOf<LocalSender> { error("No LocalSender provided") }

/** Provides [actions] to the bubbles and [sender] to the composers and menus of [content]. */
@Composable
fun CompositionLocalProviderActions(actions: MessageActions, sender: LocalSender, content: @Composable () -> Unit) =
    MainShellLambda37(actions, sender, content, 0)()
