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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.screens.ChatListPane
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.screens.ChatPane
import io.github.galtetor.walmobile.ui.screens.ChatViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/** The chat list pane's width: a 300–440 dp bound with a 0.3 width fraction, full height. */
private val listPaneModifier = Modifier.widthIn(300.dp, 440.dp).fillMaxWidth(0.3f).fillMaxHeight()

/**
 * Content for the chat list route. In two-pane mode the list sits beside an empty pane that waits
 * for a chat; otherwise the list fills the page.
 */
class ChatsScreenContent(
    private val state: LazyListState,
    private val controller: NavHostController,
    private val twoPane: Boolean,
    private val model: ChatListViewModel,
    private val colors: WaColors,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val openChat = remember(controller) { { chatId: String -> MainShellNavActions(controller, 0)(chatId); Unit } }
        val search = remember(controller) { { q: String -> MainShellNavActions(controller, 4)(q); Unit } }
        if (twoPane) {
            Row(Modifier.fillMaxSize()) {
                ChatListPane(model, null, openChat, search, listPaneModifier, state)
                Box(Modifier.width(1.dp).fillMaxHeight().background(colors.border))
                EmptyState(Icons.Filled.Email, "Pick a chat to read it.", Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            ChatListPane(model, null, openChat, search, Modifier.fillMaxSize(), state)
        }
    }
}

/**
 * Content for the chat route. In two-pane mode it shows the chat list, a divider and the open chat
 * side by side; otherwise it shows the chat alone with a back callback.
 */
class ChatScreenContent(
    @JvmField val session: Session,
    @JvmField val twoPane: Boolean,
    @JvmField val navController: NavHostController,
    @JvmField val actions: MessageActions,
    @JvmField val chatPaneText: String,
    @JvmField val chatListViewModel: ChatListViewModel,
    @JvmField val chatListState: LazyListState,
    @JvmField val colors: WaColors,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val entry = backStackEntry
        val route = entry.toRoute<ChatRoute>()
        // One ChatViewModel per session, chat and focus combination, e.g. session id s1, chat id
        // c9 and focus f give "chat:s1:c9:f". Opening the same chat with another focus gets a
        // separate model.
        val key = "chat:${session.id}:${route.chatId}:${route.focus}"
        // Without a store owner there is nowhere to keep the model, so this falls through to the
        // error call.
        val model = viewModel(key = key) { ChatViewModel(session, route.chatId, route.focus) }
        if (twoPane) {
            // Wide layout: chat list, divider and open chat side by side in one row
            Row(Modifier.fillMaxSize()) {
                val selectedChatId = route.chatId
                // Each callback has its own remembered slot, and each is rebuilt only when the
                // navController instance changes.
                val openChat = remember(navController) { { chatId: String -> MainShellNavActions(navController, 0)(chatId); Unit } }
                val secondAction = remember(navController) { { q: String -> MainShellNavActions(navController, 4)(q); Unit } }
                // List pane width combines a 300–440 dp bound with a 0.3 width fraction.
                val listWidth = Modifier.widthIn(300.dp, 440.dp).fillMaxWidth(0.3f)
                val fillHeight = Modifier.fillMaxHeight()
                val listModifier = listWidth.then(fillHeight)
                ChatListPane(chatListViewModel, selectedChatId, openChat, secondAction, listModifier,
                    chatListState)
                // Full-height 1 dp divider in the border color.
                Box(Modifier.width(1.dp).then(fillHeight).background(colors.border))
                // Weight 1 with fill gives the chat pane all the width left after the list and the
                // divider.
                ChatPane(model, null, true, actions, Modifier.weight(1f).then(fillHeight),
                    chatPaneText)
            }
        } else {
            val onBack = remember(navController) { { navController.popBackStack(); Unit } }
            // Single pane passes a back callback with false; two-pane passes null with true.
            ChatPane(model, onBack, false, actions, Modifier.fillMaxSize(),
                chatPaneText)
        }
    }
}
