/*
 * Wraps one MessageBubble call as a composable function object. Invoking it forwards the five
 * stored values to MessageBubble with a plain Modifier.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import io.github.galtetor.walmobile.core.Message

internal class MessageBubbleRestart(
    private val message: Message,
    private val isGroup: Boolean,
    private val showChrome: Boolean,
    private val highlighted: Boolean,
    private val age: Dp,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MessageBubble(message, isGroup, showChrome, highlighted, age, Modifier)
    }
}
