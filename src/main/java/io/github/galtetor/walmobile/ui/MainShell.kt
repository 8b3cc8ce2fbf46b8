/*
 * Holds the app's navigation after unlock: the Tab enum and the helpers that navigate to tabs,
 * chats and intent targets; the MainShell composable that wires the nav controller, the shared
 * chat-list model and the media actions into the box content; and the side and bottom rails that
 * switch tabs. MainShell derives the highlighted tab from the current back stack entry and the
 * unlinked flag from the engine status, then passes both down. An "open" target arriving through
 * sessionFlow is handled once the nav graph has its first entry, and it is cleared before
 * navigating. Viewing and saving media run through two pieces of state, a viewer dialog and a
 * document picker.
 */
package io.github.galtetor.walmobile.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.components.IconBtn
import io.github.galtetor.walmobile.ui.components.LocalSession
import io.github.galtetor.walmobile.ui.components.WaIcon
import io.github.galtetor.walmobile.ui.components.WaStatePill
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** The main destinations, in rail order, with the route each one opens. */
enum class Tab(val label: String, val route: Any) {
    /**
     * Entry order is the order both rails draw, since they loop over Tab.entries. openTarget also
     * matches intent targets against these entry names, ignoring case.
     */
    Chats("Chats", ChatsRoute),
    /**
     * Unlike the other tabs, Search's route is a constructed instance, made once with
     * SearchRoute's default arguments, so this tab always opens search with those defaults.
     */
    Search("Search", SearchRoute()),
    Deleted("Deleted", DeletedRoute),
    WaWeb("WA Web", WaWebRoute),
    Settings("Settings", SettingsRoute),
    ;

    /**
     * The when covers every entry without an else, so a new Tab fails to compile until it gets an
     * icon.
     */
    val icon: ImageVector
        get() = when (this) {
            Chats -> Icons.Filled.Email
            Search -> WaIcons.search
            Deleted -> WaIcons.deleted
            WaWeb -> Icons.Filled.Phone
            Settings -> WaIcons.settings
        }
}

/** Switches to [tab] as a bottom bar does: one copy of each tab on the stack, its state kept. */
fun goTab(controller: NavHostController, tab: Tab) {
    // The options object is applied to the NavOptionsBuilder inside navigate and sets how the tab
    // switch treats the back stack.
    val options = MainShellNavActions(controller, 3)
    controller.navigate(tab.route) { options(this) }
}

/**
 * Opens chat [chatId], scrolled to message [focus] when given. A chat opened from another chat
 * takes its place instead of stacking on it.
 */
fun openChat(controller: NavHostController, chatId: String, focus: String? = null) {
    // Checked before navigating. A null current destination counts as not coming from a chat.
    val fromChat = controller.currentDestination?.hasRoute<ChatRoute>() == true
    controller.navigate(ChatRoute(chatId, focus)) {
        // Example: with the stack Chats, Chat(c1), opening c2 pops Chat(c1) and pushes Chat(c2),
        // so Back returns to Chats instead of c1.
        if (fromChat) popUpTo<ChatRoute> { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Opens the destination an "open" intent extra names: "chats", "search", "deleted", "waweb" or
 * "whatsapp", "settings", or "chat/<chat id>" and "chat/<chat id>/<message id>". Anything else is
 * ignored.
 */
fun openTarget(controller: NavHostController, target: String) {
    when {
        target.startsWith("chat/") -> {
            // Example: "chat/c9/m3" splits into c9 and m3 and opens c9 focused on m3. Both
            // "chat/c9" and "chat/c9/" open c9 with no focus. With limit 2, anything after the
            // second slash stays in the focus, so "chat/c9/a/b" focuses "a/b".
            val parts = target.removePrefix("chat/").split('/', limit = 2)
            // An empty chat id, as in "chat/" or "chat//m3", opens nothing.
            if (parts[0].isNotEmpty()) openChat(controller, parts[0], parts.getOrNull(1)?.ifEmpty { null })
        }
        // The notifications' targets: the deleted feed, and the WA Web tab for the account's state.
        target == "whatsapp" -> goTab(controller, Tab.WaWeb)
        else -> Tab.entries.firstOrNull { it.name.equals(target, ignoreCase = true) }?.let { goTab(controller, it) }
    }
}

/**
 * The shell after unlock and onboarding: the navigation graph between the rails, the unlinked
 * banner, the media viewer and its save picker. [sessionFlow] carries the "open" target of the
 * activity's intent; it is taken and cleared once acted on. [onLock] locks the vault.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainShell(
    graph: AppGraph,
    session: Session,
    waStatus: WaStatus,
    link: EngineLink,
    sessionFlow: StateFlow<*>,
    onLock: () -> Unit,
) {
    // The controller and the list scroll state are remembered at shell level, so they outlive any
    // one destination.
    val controller = rememberNavController()
    val listState = rememberLazyListState()
    val colors = LocalWaColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // One chat-list model per session, shared by the list tab and the list beside an open chat.
    val model: ChatListViewModel = viewModel(key = "chats:${session.id}") {
        // The factory's result is cast to ChatListViewModel. The lambda runs only when no model
        // exists yet under this key.
        MainShellViewModelFactory(session, 1)(this) as ChatListViewModel
    }
    // The message whose media the viewer shows, and the one waiting for a place to save it.
    val viewing = remember { mutableStateOf<Message?>(null) }
    // saving must be set before the picker opens, because the picker's result carries only a URI.
    // onSavePicked is given this state to know which message to write.
    val saving = remember { mutableStateOf<Message?>(null) }
    val onSavePicked = remember(scope, context, session) { MainShellLambda23(scope, saving, context, session, 0) }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
        onSavePicked(uri)
    }
    // Keyed on saveLauncher too, so the save callback launches the current composition's launcher.
    // The suggested file name is the media's filename, or "media" when it has none.
    val actions = remember(session, context, scope, saveLauncher) {
        MediaMessageActions(
            onView = { viewing.value = it },
            save = { message ->
                saving.value = message
                saveLauncher.launch(message.media?.filename ?: "media")
            },
            scope = scope,
            context = context,
            session = session,
            // Outside a chat there is no list to move; an open chat provides its own jump.
            jump = {},
        )
    }

    // The "open" target of the intent, taken once the graph is in place.
    val open by sessionFlow.collectAsState()
    // Restarts whenever open changes. A null or non-string value ends it at once, which is also
    // what happens after the value is cleared below.
    LaunchedEffect(open) {
        val target = open as? String ?: return@LaunchedEffect
        // The NavHost sets the graph when it composes, after this effect starts: wait for its
        // first entry, as navigating earlier throws.
        controller.currentBackStackEntryFlow.first()
        // Clearing happens only when the flow is really mutable. It comes before navigating, so
        // the effect's rerun on the new null value does nothing and the target is not opened
        // twice.
        @Suppress("UNCHECKED_CAST")
        (sessionFlow as? MutableStateFlow<Any?>)?.value = null
        openTarget(controller, target)
    }

    val entry by controller.currentBackStackEntryAsState()
    val destination = entry?.destination
    // Example: a chat route or the chat list route falls to else, so the Chats tab stays
    // highlighted while a chat is open. Before the graph has an entry, destination is null and
    // Chats is chosen too.
    val tab = when {
        destination == null -> Tab.Chats
        destination.hasRoute<SearchRoute>() -> Tab.Search
        destination.hasRoute<DeletedRoute>() -> Tab.Deleted
        destination.hasRoute<WaWebRoute>() -> Tab.WaWeb
        destination.hasRoute<SettingsRoute>() -> Tab.Settings
        else -> Tab.Chats
    }
    // Without a linked account nothing new is logged, which the banner says above every page.
    val unlinked = waStatus.state == WaState.Qr || waStatus.state == WaState.Disconnected
    // Unlinked gives the text "WhatsApp is not linked", otherwise "Message". It is handed on as
    // selectedId.
    val placeholder = if (unlinked) "WhatsApp is not linked" else "Message"

    // Makes the session readable through LocalSession by everything below, including the media
    // dialog.
    CompositionLocalProvider(LocalSession provides session) {
        BoxWithConstraints(Modifier.fillMaxSize().background(colors.bg)) {
            // MainShellBoxContent builds the content from these values, and the trailing call runs
            // it in this BoxWithConstraints scope.
            MainShellBoxContent(
                isExpanded = unlinked,
                colors = colors,
                controller = controller,
                status = waStatus,
                actions = actions,
                graph = graph,
                model = model,
                listState = listState,
                session = session,
                selectedId = placeholder,
                link = link,
                tab = tab,
                // Leaving a page leaves its text field too, so the keyboard does not follow.
                onTabMenu = { focusManager.clearFocus() },
                // The composer sits right on the keyboard while it is up.
                bottomRailHidden = WindowInsets.isImeVisible,
                onLock = onLock,
            )(this)
        }
        // The viewer dialog exists only while viewing holds a message. Setting viewing to null
        // removes it.
        viewing.value?.let { message ->
            val onClose = MainShellSelectAction(1) { m: Message? -> viewing.value = m }
            // usePlatformDefaultWidth false lets the dialog take the full width, and
            // decorFitsSystemWindows false lets it draw under the system bars.
            Dialog(
                onDismissRequest = onClose,
                properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
            ) {
                // A message without media or without a URL gives an empty string here. The
                // trailing call composes the built viewer content.
                MainShellKtExternalSyntheticLambda19(message, session, message.media?.url.orEmpty(), context, onClose) {
                    actions.saveMedia(message)
                }()
            }
        }
    }
}

/** The page column: the unlinked banner over the navigation graph. */
@Composable
fun ColumnScope.MainShellBody(
    isExpanded: Boolean,
    colors: WaColors,
    controller: NavHostController,
    status: WaStatus,
    actions: MessageActions,
    graph: AppGraph,
    isWide: Boolean,
    model: ChatListViewModel,
    listState: LazyListState,
    session: Session,
    selectedId: String,
    link: EngineLink,
) {
    // Builds the column content and runs it in this ColumnScope. Every parameter is passed on
    // unchanged.
    MainShellColumnContent(isExpanded, colors, controller, status, actions, graph, isWide, model, listState, session, selectedId, link)(this)
}

/** The wide layout's navigation: the tabs in a column, the engine state and the lock below. */
@Composable
fun SideRail(tab: Tab, status: WaStatus, onSelect: (Tab) -> Unit, onTabMenu: () -> Unit, onLock: () -> Unit) {
    val colors = LocalWaColors.current
    // onTabMenu runs before onSelect on every pick. The wrapper is remembered on both callbacks,
    // so a new pair gives a new wrapper.
    val select = remember(onSelect, onTabMenu) { { t: Tab -> onTabMenu(); onSelect(t) } }
    Column(
        Modifier
            .width(88.dp)
            .fillMaxHeight()
            .background(colors.panel)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (t in Tab.entries) {
            // Each item's click carries its own tab into select, and t == tab marks the current
            // one.
            RailItem(t, t == tab, MainShellTabAction(t, select), colors, Modifier.fillMaxWidth())
        }
        // The weighted spacer takes all spare height, which pushes the state pill and the lock
        // button to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        // The state pill leads to the page, where a lost link is mended.
        WaStatePill(status, compact = true, modifier = Modifier.clickable(onClick = MainShellSelectAction(0, select)))
        // Lock calls onLock directly, without clearing focus or switching tab.
        IconBtn(WaIcons.lock, "Lock", onLock)
    }
}

/** The narrow layout's navigation: the tabs in a row with the lock at the end. */
@Composable
fun BottomRail(tab: Tab, onSelect: (Tab) -> Unit, onLock: () -> Unit) {
    val colors = LocalWaColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.panel)
            .navigationBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (t in Tab.entries) {
            // Weight 1 splits the row width evenly among the tabs after the lock button takes its
            // own width.
            RailItem(t, t == tab, MainShellTabAction(t, onSelect), colors, Modifier.weight(1f))
        }
        IconBtn(WaIcons.lock, "Lock", onLock)
    }
}

/**
 * Draws one rail entry, icon over label. A selected entry uses the accent2 tint on the active
 * background; others use the text2 tint on a transparent one.
 */
@Composable
private fun RailItem(tab: Tab, selected: Boolean, onClick: () -> Unit, colors: WaColors, modifier: Modifier) {
    val tint = if (selected) colors.accent2 else colors.text2
    // Clip comes before background and clickable, so the highlight and the press ripple follow the
    // 10 dp rounded corners. Padding comes after clickable, so the padded area still takes taps.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) colors.active else Color.Transparent)
            .clickable(onClickLabel = tab.label, onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        WaIcon(tab.icon, 22.dp, tint)
        // One line with an ellipsis keeps a long label from wrapping when a rail slot is narrow,
        // as in the bottom rail.
        Text(tab.label, color = tint, style = WaType.tiny, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
