/*
 * Draws the chat list route: the list pane with no selected chat and, in two-pane mode, a divider
 * and an empty-state panel asking the user to pick a chat. The list pane gets the same width
 * bounds and divider as in ChatScreenContent, so the list keeps its size when a chat opens beside
 * it.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.screens.ChatListPane
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/**
 * Content for the chat list route. In two-pane mode the list sits beside an empty pane that waits
 * for a chat, as the chat route lays them out; otherwise the list fills the page.
 */
class ChatsScreenContent(
    private val state: LazyListState,
    private val controller: NavHostController,
    private val twoPane: Boolean,
    private val model: ChatListViewModel,
    private val colors: WaColors,
) : RouteContent {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both callbacks for ChatListPane are remembered per controller and built the same way as
        // on the chat route.
        val openChat = remember(controller) { MainShellNavActions(controller, 0) }
        val search = remember(controller) { MainShellNavActions(controller, 4) }
        if (twoPane) {
            Row(Modifier.fillMaxSize()) {
                val fillHeight = Modifier.fillMaxHeight()
                // The selection is null because no chat is open on this route, so no row is
                // marked.
                ChatListPane(model, null, openChat, search, Modifier.widthIn(300.dp, 440.dp).fillMaxWidth(0.3f).then(fillHeight), state)
                Box(Modifier.width(1.dp).then(fillHeight).background(colors.border))
                // Weight 1 gives the empty state all the width left after the list and the
                // divider.
                EmptyState(Icons.Filled.Email, "Pick a chat to read it.", Modifier.weight(1f).then(fillHeight))
            }
        } else {
            // The single-pane list takes the whole page and gets the same callbacks and scroll
            // state as the two-pane one.
            ChatListPane(model, null, openChat, search, Modifier.fillMaxSize(), state)
        }
    }
}
