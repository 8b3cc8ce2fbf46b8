package io.github.galtetor.walmobile.engine

import androidx.compose.ui.focus.FocusRequester

/**
 * Any failure is swallowed, so the caller continues without focus.
 */
internal suspend fun focusRequestEffect(requester: FocusRequester) {
    // requestFocus throws while the requester is not attached to a node.
    try { requester.requestFocus() } catch (e: Throwable) { }
}
