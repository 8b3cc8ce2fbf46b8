/*
 * Draws the chat route. It reads the chat id and focus from the back stack entry, gets or creates
 * a ChatViewModel for them from the current ViewModelStoreOwner, and hands that model to ChatPane.
 * The twoPane flag picks the layout: either ChatListPane and a divider beside the chat, or the
 * chat alone filling the screen with a back callback that pops the nav stack. The list model, list
 * scroll state and colors come in through the constructor, so the list beside a chat is fed by the
 * objects the caller passes in.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListPane
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.screens.ChatPane
import io.github.galtetor.walmobile.ui.screens.ChatViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/**
 * Content for the chat route. In two-pane mode it shows the chat list, a divider and the open chat
 * side by side; otherwise it shows the chat alone with a back callback.
 */
class ChatScreenContent(
    @JvmField val session: Session,
    @JvmField val chatListState: LazyListState,
    @JvmField val navController: NavHostController,
    @JvmField val actions: MessageActions,
    @JvmField val twoPane: Boolean,
    @JvmField val chatPaneText: String,
    @JvmField val chatListViewModel: ChatListViewModel,
    @JvmField val colors: WaColors,
) : RouteContent {

    /**
     * Composed for each back stack entry of the chat route. It throws when no ViewModelStoreOwner
     * is in the composition, because the model lookup needs one.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Decodes the typed route from the entry's arguments, giving the chat id to open and the
        // optional message to focus.
        val route = backStackEntry.toRoute<ChatRoute>()
        // One ChatViewModel per session, chat and focus combination, e.g. session id s1, chat id
        // c9 and focus f give "chat:s1:c9:f". Opening the same chat with another focus gets a
        // separate model.
        val key = "chat:${session.id}:${route.chatId}:${route.focus}"
        // The initializer is rebuilt only when the session instance or route changes; otherwise
        // the remembered one is reused.
        val initializer: CreationExtras.() -> ChatViewModel = remember(session, route) {
            { ChatViewModel(session, route.chatId, route.focus) }
        }
        val owner = LocalViewModelStoreOwner.current
        // Without a store owner there is nowhere to keep the model, so this falls through to the
        // error call.
        if (owner != null) {
            val viewModelClass = ChatViewModel::class
            // The factory knows only ChatViewModel. viewModel returns the model already stored
            // under key if there is one, and calls this initializer only when none exists, so a
            // later initializer for the same key is never used.
            val factoryBuilder = InitializerViewModelFactoryBuilder()
            factoryBuilder.addInitializer(ChatViewModel::class, initializer)
            val model = viewModel(viewModelClass, owner, key, factoryBuilder.build())
            if (twoPane) {
                // Wide layout: chat list, divider and open chat side by side in one row
                val fillSize = Modifier.fillMaxSize()
                Row(fillSize) {
                    // The open chat's id goes to the list as the selected row.
                    val selectedChatId = route.chatId
                    // Each callback has its own remembered slot, and each is rebuilt only when the
                    // navController instance changes.
                    val openChat = remember(navController) { MainShellNavActions(navController, 0.toByte()) }
                    val secondAction = remember(navController) { MainShellNavActions(navController, 4.toByte()) }
                    // List pane width combines a 300–440 dp bound with a 0.3 width fraction.
                    val listWidth = Modifier.widthIn(300.dp, 440.dp).fillMaxWidth(0.3f)
                    val fillHeight = Modifier.fillMaxHeight()
                    // fillHeight is reused by the list, the divider and the chat pane, so all
                    // three span the row's full height.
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
                // popBackStack leaves this chat for whatever entry lies below it. The lambda is
                // remembered per navController, so ChatPane sees the same callback across
                // recompositions.
                val onBack = remember(navController) { { navController.popBackStack() } }
                // Single pane passes a back callback with false; two-pane passes null with true.
                ChatPane(model, onBack, false, actions, Modifier.fillMaxSize(),
                    chatPaneText)
            }
        } else {
            // error throws IllegalStateException, so composition fails here rather than drawing a
            // chat without a model.
            error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        }
    }
}
