/*
 * Immutable sealed type naming scroll requests: bottom, a given message id (smooth or not), or
 * Appended.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.Immutable

@Immutable
sealed interface ChatScroll {
    data object Bottom : ChatScroll
    data class To(val messageId: String, val smooth: Boolean) : ChatScroll
    data object Appended : ChatScroll
}
