package io.github.galtetor.walmobile.ui

import androidx.activity.result.contract.ActivityResultContracts
import androidx.collection.internal.LruHashMap
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.FillElement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.lifecycle.ViewModelKt
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.`NavController$$ExternalSyntheticLambda1`
import androidx.navigation.`NavController$$ExternalSyntheticLambda2`
import androidx.navigation.NavHostController
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.screens.ChatViewModel
import io.github.galtetor.walmobile.ui.screens.PagesKt
import io.github.galtetor.walmobile.ui.theme.WaColors
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * Content for the chat route. In two-pane mode it shows the chat list, a divider and the open chat
 * side by side; otherwise it shows the chat alone with a back callback.
 */
class MainShellKtExternalSyntheticLambda39(
    @JvmField val session: Session,
    @JvmField val twoPane: Boolean,
    @JvmField val navController: NavHostController,
    @JvmField val actions: MessageActions,
    @JvmField val chatPaneText: String,
    @JvmField val chatListViewModel: ChatListViewModel,
    @JvmField val chatListState: LazyListState,
    @JvmField val colors: WaColors,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, backStackEntry: Any?, composerArg: Any?, changed: Any?): Any? {
        val entry = backStackEntry as NavBackStackEntry
        val composer = composerArg as GapComposer
        val route = ActivityResultContracts.GetContent.toRoute(entry, ChatRoute::class) as ChatRoute
        // One ChatViewModel per session, chat and focus combination, e.g. session id s1, chat id
        // c9 and focus f give "chat:s1:c9:f". Opening the same chat with another focus gets a
        // separate model.
        val key = "chat:${session.id}:${route.chatId}:${route.focus}"
        // Uses a non-short-circuit or, so both changed() checks run on every composition and the
        // composer slots stay in the same order.
        val inputsChanged = composer.changedInstance(session) or composer.changed(route)
        var factoryLambda = composer.rememberedValue()
        val empty = Composer.Companion.Empty
        // The initializer is rebuilt only when the session instance or route changes; otherwise
        // the remembered one is reused.
        if (inputsChanged || factoryLambda === empty) {
            factoryLambda = `NavController$$ExternalSyntheticLambda1`(session, route, 15.toByte())
            composer.updateRememberedValue(factoryLambda)
        }
        val initializer = factoryLambda as Function1<*, *>
        val owner = LocalViewModelStoreOwner.getCurrent(composer)
        // Without a store owner there is nowhere to keep the model, so this falls through to the
        // error call.
        if (owner != null) {
            val viewModelClass = ChatViewModel::class
            val factoryBuilder = LruHashMap(1.toByte())
            factoryBuilder.addInitializer(ChatViewModel::class, initializer)
            val model = ViewModelKt__ViewModelKt.viewModel(viewModelClass, owner, key, factoryBuilder.build(),
                ViewModelKt.getViewModelCreationExtras(owner), composer) as ChatViewModel
            if (twoPane) {
                // Wide layout: chat list, divider and open chat side by side in one row
                composer.startReplaceGroup(1915601420)
                val fillSize: FillElement = SizeKt.FillWholeMaxSize
                val rowPolicy = RowKt.rowMeasurePolicy(OffsetKt.Start, Alignment.Companion.Top, composer, 0)
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val locals = composer.currentCompositionLocalScope()
                val rowModifier = AbsoluteAlignment.materializeModifier(composer, fillSize)
                composer.startReusableNode()
                // A new layout node is created on first composition and reused afterwards.
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, rowModifier, ComposeUiNode.Companion.SetModifier)
                val selectedChatId = route.chatId
                // Each callback has its own remembered slot, and each is rebuilt only when the
                // navController instance changes.
                val navChanged = composer.changedInstance(navController)
                var onOpenChat = composer.rememberedValue()
                if (navChanged || onOpenChat === empty) {
                    onOpenChat = MainShellKtExternalSyntheticLambda1(navController, 0.toByte())
                    composer.updateRememberedValue(onOpenChat)
                }
                val openChat = onOpenChat as Function1<*, *>
                val navChangedAgain = composer.changedInstance(navController)
                var onSecondAction = composer.rememberedValue()
                if (navChangedAgain || onSecondAction === empty) {
                    onSecondAction = MainShellKtExternalSyntheticLambda1(navController, 4.toByte())
                    composer.updateRememberedValue(onSecondAction)
                }
                val secondAction = onSecondAction as Function1<*, *>
                val companion = Modifier.Companion.`$$INSTANCE`
                // List pane width combines a 300–440 dp bound with a 0.3 width fraction.
                val listWidth = SizeKt.fillMaxWidth(SizeKt.widthIn_VpY3zN4(companion, 300.0f, 440.0f), 0.3f)
                val fillHeight: FillElement = SizeKt.FillWholeMaxHeight
                val listModifier = listWidth.then(fillHeight)
                PagesKt.ChatListPane(chatListViewModel, selectedChatId, openChat, secondAction, listModifier,
                    chatListState, composer, 24584)
                // Full-height 1 dp divider in the border color.
                BoxKt.Box(ImageKt.background_bw27NRU(SizeKt.width_3ABfNKs(companion, 1.0f).then(fillHeight),
                    colors.border, ColorKt.RectangleShape), composer, 0)
                // Weight 1 with fill gives the chat pane all the width left after the list and the
                // divider.
                PagesKt.ChatPane(model, null, true, actions, LayoutWeightElement(1.0f, true).then(fillHeight),
                    chatPaneText, composer, 440)
                // end(true) closes the row node started at 76, and end(false) closes the replace
                // group opened at 70.
                composer.end(true)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1916190327)
                val navChanged = composer.changedInstance(navController)
                var onBack = composer.rememberedValue()
                if (navChanged || onBack === empty) {
                    onBack = `NavController$$ExternalSyntheticLambda2`(navController, 2.toByte())
                    composer.updateRememberedValue(onBack)
                }
                // Single pane passes a back callback with false; two-pane passes null with true.
                PagesKt.ChatPane(model, onBack as Function0<*>, false, actions, SizeKt.FillWholeMaxSize,
                    chatPaneText, composer, 24968)
                composer.end(false)
            }
            return Unit
        }
        // Reached only when no ViewModelStoreOwner is present; the method then returns null
        // instead of Unit.
        `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$3`("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        return null
    }
}
