package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import io.github.galtetor.walmobile.core.Message

/**
 * Holds every MessageBubble argument, including the caller's modifier, so the call can be replayed
 * unchanged.
 */
internal class MessageBubbleRestartWithModifier(
    private val message: Message,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val age: Dp,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MessageBubble(message, flag1, flag2, flag3, age, modifier)
    }
}
