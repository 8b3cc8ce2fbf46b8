/*
 * Renders one open chat and wires it to ChatViewModel. chatRowsOf turns the loaded messages into
 * day separators and message rows with stable keys. ChatMessages shows those rows in a lazy
 * column, carries out model.scroll requests, and asks the model for older or newer pages near
 * either end. ChatPane switches between that list and ChatSearch, keeps the composer's reply and
 * edit targets exclusive, and opens the message menu while model.menuFor is set. Most state lives
 * on the model; the pane reads it and writes back the menu, reply, edit, search and scroll fields.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatKind
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.QuotedMessage
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.engine.EnqueueTask
import io.github.galtetor.walmobile.ui.LocalMessageSender
import io.github.galtetor.walmobile.ui.MainShellKtExternalSyntheticLambda42
import io.github.galtetor.walmobile.ui.MainShellLambda23
import io.github.galtetor.walmobile.ui.MainShellLambda37
import io.github.galtetor.walmobile.ui.MessageActions
import io.github.galtetor.walmobile.ui.components.Avatar
import io.github.galtetor.walmobile.ui.components.Composer
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.IconBtn
import io.github.galtetor.walmobile.ui.components.LocalMessageActions
import io.github.galtetor.walmobile.ui.components.MessageBubble
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.SearchBox
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.launch

/** A row of the message list: a day separator or a message. */
sealed interface Row_ {
    /**
     * Keys become the lazy column's item keys, so they must be unique across the list. A row keeps
     * its key when pages are added around it, which lets the column hold its place.
     */
    val key: String

    /**
     * The key is "day:" plus the day's epoch day number, for example "day:19000", giving one key
     * per calendar day.
     */
    data class Day(val label: String, override val key: String) : Row_

    data class Msg(val message: Message) : Row_ {
        /**
         * A message row's key is the message id, so the same message keeps its item across
         * refreshes and page loads.
         */
        override val key: String get() = message.id
    }
}

/** [messages] with a [Row_.Day] before the first message of each calendar day. */
fun chatRowsOf(messages: List<Message>, fmt: Formatter, today: java.time.LocalDate): List<Row_> {
    // The capacity leaves room for the messages plus a few separators; the list grows past it if
    // needed.
    val out = ArrayList<Row_>(messages.size + 8)
    // The previous message's day. It starts as null, so the first message always gets a separator.
    var last: java.time.LocalDate? = null
    for (m in messages) {
        val day = fmt.date(m.ts)
        // A separator goes in only where the day differs from the previous message. For example,
        // messages at yesterday 23:50 and today 00:10 give Day("Yesterday"), Msg, Day("Today"),
        // Msg.
        if (day != last) {
            // Days other than today and yesterday are labelled with the formatter's listTime of
            // that day's first message.
            val label = when (day) {
                today -> "Today"
                today.minusDays(1) -> "Yesterday"
                else -> fmt.listTime(m.ts)
            }
            out += Row_.Day(label, "day:${day.toEpochDay()}")
            last = day
        }
        out += Row_.Msg(m)
    }
    return out
}

/** The row shown when a search found nothing. */
val noResultsItem: @Composable LazyItemScope.() -> Unit = {
    MutedText("No messages found.", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = WaType.small)
}

/** Records where [content] was laid out in [state]; the pane sizes its bubbles from it. */
@Composable
fun MeasuredBox(modifier: Modifier, state: MutableState<LayoutCoordinates?>, content: @Composable () -> Unit) =
    MainShellLambda37(modifier, state, content, 3)()

/** A day's label between the messages of two days. */
@Composable
fun DaySeparator(day: Row_.Day, colors: WaColors) = MainShellKtExternalSyntheticLambda42(day, colors, 2)()

/**
 * An open chat: its header, the messages (paged, with day separators), the search inside the chat,
 * the message menu and the composer. [onBack] is given on narrow screens; [twoPane] is true beside
 * the chat list. [placeholder] is the composer's hint.
 */
@Composable
fun ChatPane(
    model: ChatViewModel,
    onBack: (() -> Any?)?,
    twoPane: Boolean,
    actions: MessageActions,
    modifier: Modifier,
    placeholder: String,
) {
    val colors = LocalWaColors.current
    val fmt = remember { Formatter() }
    val scope = rememberCoroutineScope()
    val sender = LocalMessageSender.current
    // Collected as Compose state, so a status change recomposes the pane and updates the menu's
    // enabled actions.
    val status by model.session.graph.engine.status.collectAsState()
    // The page can act (send, react, delete) only while the account is linked.
    val linked = status.state == WaState.Ready || status.state == WaState.Syncing
    val chat = model.chat
    // This is also false while the chat summary is unread, so bubbles get isGroup false until the
    // summary arrives.
    val isGroup = chat?.kind == ChatKind.Group
    // A quote in this chat jumps within it.
    val chatActions = remember(actions, model) {
        // Every other action goes to the caller's actions; only jumpTo is replaced. The object is
        // rebuilt only when actions or the model change.
        object : MessageActions by actions {
            override fun jumpTo(quote: QuotedMessage) = model.jumpTo(quote)
        }
    }

    Column(modifier.background(colors.chatBg)) {
        // Header: back, picture, name, search.
        Row(
            Modifier
                .fillMaxWidth()
                .background(colors.panel)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only when the caller gives onBack.
            if (onBack != null) IconBtn(WaIcons.back, "Back", { onBack() })
            // Before the summary is read, the name is the chat id up to its first '@', so "123@x"
            // shows "123". An id without '@' shows whole.
            val name = chat?.name ?: model.chatId.substringBefore('@')
            Avatar(model.chatId, name, chat?.avatar, chat?.kind ?: ChatKind.User, 38.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = colors.text,
                    style = WaType.base.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The counts line appears only for chats with deleted messages.
                if (chat != null && chat.deletedCount > 0) {
                    MutedText("${chat.messageCount} logged · ${chat.deletedCount} deleted", style = WaType.small, maxLines = 1)
                }
            }
            // One button toggles the search, and its icon and label follow searchOpen.
            IconBtn(if (model.searchOpen) WaIcons.close else WaIcons.search, if (model.searchOpen) "Close search" else "Search in chat", {
                model.searchOpen = !model.searchOpen
            })
        }

        // The search takes the message list's weighted slot. ChatMessages leaves composition
        // meanwhile, so its list state is rebuilt when the search closes and it then acts on any
        // pending scroll request.
        if (model.searchOpen) ChatSearch(model, colors, fmt, Modifier.weight(1f))
        else ChatMessages(model, colors, fmt, isGroup, twoPane, chatActions, Modifier.weight(1f))

        ErrorNote(model.error, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        // The callback clears both the reply and the edit target, so the composer goes back to
        // plain sending.
        Composer(
            model.chatId,
            sender,
            model.replyTo,
            model.editing,
            placeholder,
            {
                model.replyTo = null
                model.editing = null
            },
            Modifier.fillMaxWidth(),
        )
    }

    // The menu is drawn after the column and shows for whichever message a long press stored in
    // menuFor.
    val message = model.menuFor
    if (message != null) {
        val onDismiss: () -> Unit = { model.menuFor = null }
        // Reply and edit each clear the other, so the composer holds at most one of them at a
        // time.
        val onReply: () -> Unit = {
            model.editing = null
            model.replyTo = message
        }
        val onEdit: () -> Unit = {
            model.replyTo = null
            model.editing = message
        }
        // The task runs through model.act, so a failure shows as the chat's error instead of
        // escaping the coroutine.
        val onDelete: () -> Unit = {
            val task = EnqueueTask(sender, message, null, null, 0)
            scope.launch { model.act(task) }
        }
        // Reactions go through the page as the menu's row picks them.
        val onReact = MainShellLambda23(sender, message, scope, model)
        // The second argument is true only while the account is linked and the message has no
        // deletedAt.
        PagesLambda3(message, linked && message.deletedAt == null, onDismiss, onReply, onReact, onEdit, onDelete, 0)()
    }
}

/** The search inside a chat: the box, then one row per message found; a row jumps to its message. */
@Composable
private fun ChatSearch(model: ChatViewModel, colors: WaColors, formatter: Formatter, modifier: Modifier) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once each time the search opens.
    LaunchedEffect(Unit) {
        // requestFocus throws while the box is not attached yet; the search then starts unfocused.
        runCatching { focusRequester.requestFocus() }
    }
    Column(modifier.background(colors.panel)) {
        // The keyboard action and the button both call runSearch, which ignores queries shorter
        // than two characters after trimming.
        SearchBox(
            model.searchQuery,
            { model.searchQuery = it },
            "Search in this chat",
            Modifier.fillMaxWidth().padding(8.dp),
            model::runSearch,
            focusRequester,
        ) {
            // The button gets the query for its enabled rule and searching for its busy state.
            ChatSearchButton(model.searchQuery, model::runSearch, model.searching)()
        }
        ErrorNote(model.searchError, Modifier.padding(horizontal = 16.dp))
        // Null until a search has succeeded, so nothing is listed before then. An empty result
        // still goes to the row builder.
        val list = model.searchHits
        if (list != null) {
            // The rows are rebuilt only when the hits, the model, the colors or the formatter
            // change.
            val rows = remember(list, model, colors, formatter) { MainShellLambda23(list, model, colors, formatter, 8) }
            LazyColumn(Modifier.fillMaxSize()) { rows(this) }
        }
    }
}

/** The loaded messages with their day separators; scrolling near either end loads the next page. */
@Composable
private fun ChatMessages(
    model: ChatViewModel,
    colors: WaColors,
    fmt: Formatter,
    isGroup: Boolean,
    twoPane: Boolean,
    actions: MessageActions,
    modifier: Modifier,
) {
    val messages = model.messages
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val density = LocalDensity.current
    // Today's date is read from the clock whenever the rows are rebuilt, which happens when the
    // messages or the formatter change.
    val rows = remember(messages, fmt) { chatRowsOf(messages.orEmpty(), fmt, fmt.date(System.currentTimeMillis())) }
    // Bubbles take at most four fifths of a narrow pane, two thirds of one beside the list.
    val fraction = if (twoPane) 0.66f else 0.8f
    // The bubble width comes from the measured pane width. A 1000 px pane at density 2.5 beside
    // the list gives 1000 × 0.66 = 660 px, which is 264 dp. Before the first measure the width is
    // 320 dp.
    val maxWidth = coordinates.value?.let { with(density) { (it.size.width * fraction).toDp() } } ?: 320.dp
    val nearBottom by remember {
        derivedStateOf {
            // The list counts as near the bottom when the last visible item is within three of the
            // end. With 60 items, a last visible index of 57 counts and 56 does not. An empty list
            // counts as near the bottom.
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }

    // The newest row before the rows last changed: still on screen when the list sat at its end,
    // whether or not the new rows are laid out yet (an emptied or unopened list counts as at its end).
    val shownLast = remember { arrayOfNulls<Any>(1) }
    // The effect restarts when a new scroll target is set or when the rows change, including when
    // a load adds rows while a target is pending.
    LaunchedEffect(model.scroll, rows) {
        // This is checked against the layout before the new rows are used, so it tells whether the
        // previous newest row was on screen.
        val atEnd = shownLast[0].let { last -> last == null || listState.layoutInfo.visibleItemsInfo.any { it.key == last } }
        // Stored for the next run. An empty list stores null, which the next run treats as being
        // at the end.
        shownLast[0] = rows.lastOrNull()?.key
        val target = model.scroll ?: return@LaunchedEffect
        // With no rows there is nowhere to scroll, so the request is dropped.
        if (rows.isEmpty()) {
            model.scroll = null
            return@LaunchedEffect
        }
        // The spinner row of a loading older page sits before the first row.
        val head = if (model.loadingOlder) 1 else 0
        when (target) {
            // Row index i sits at list index i + head. For example, the last of 40 rows is item 40
            // while an older page loads.
            ChatScroll.Bottom -> listState.scrollToItem(rows.lastIndex + head)
            is ChatScroll.To -> {
                // A target missing from the rows is skipped, and the request is still cleared
                // below.
                val i = rows.indexOfFirst { it is Row_.Msg && it.message.id == target.messageId }
                if (i >= 0) {
                    // A jump to a message that is already loaded animates; a jump that loaded a
                    // new window snaps.
                    if (target.smooth) listState.animateScrollToItem(i + head) else listState.scrollToItem(i + head)
                }
            }
            // Messages appended by a refresh are followed only if the list was at its end, so
            // reading older messages is not interrupted.
            ChatScroll.Appended -> if (atEnd || nearBottom) listState.animateScrollToItem(rows.lastIndex + head)
        }
        // Clearing the target re-enables the page loads below, which wait for scroll to be null.
        model.scroll = null
    }
    // Near the top the older page loads, near the bottom the newer one (after a jump).
    LaunchedEffect(listState, model) {
        // Waiting for scroll to be null stops the first page from loading an older one at once,
        // since it sits at index 0 until its Bottom scroll runs. snapshotFlow emits only when the
        // condition changes, so staying near the top does not repeat the call.
        snapshotFlow { model.scroll == null && model.messages != null && listState.firstVisibleItemIndex <= 2 }
            .collect { if (it) model.loadOlder() }
    }
    LaunchedEffect(listState, model) {
        // Only a window opened by a jump has after set, so a list showing the newest messages
        // never loads newer ones.
        snapshotFlow { model.scroll == null && model.after != null && nearBottom }
            .collect { if (it) model.loadNewer() }
    }

    // The bubbles read LocalMessageActions, so a quote's jump goes to this chat's model.
    CompositionLocalProvider(LocalMessageActions provides actions) {
        // The box records its layout into coordinates, which drives maxWidth above.
        MeasuredBox(modifier.fillMaxWidth(), coordinates) {
            when {
                // The spinner shows only while nothing is loaded and no error has occurred. A
                // failed first load falls through to the empty state, with the error shown below
                // the list.
                messages == null && model.error == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { Spinner() }
                messages.isNullOrEmpty() -> EmptyState(WaIcons.info, "No messages are logged in this chat yet.")
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The spinner items use the fixed keys "older" and "newer". head above
                    // accounts for the "older" item at the top.
                    if (model.loadingOlder) item(key = "older") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) { Spinner(18.dp) }
                    }
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is Row_.Day -> DaySeparator(row, colors)
                            is Row_.Msg -> {
                                val message = row.message
                                // The highlight stays on the message a jump landed on until the
                                // next jump.
                                val highlighted = message.id == model.highlight
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(if (highlighted) colors.active.copy(alpha = 0.5f) else Color.Transparent)
                                        .pointerInput(message) {
                                            // pointerInput is keyed on the message, so a reused
                                            // item gets a long-press detector for its new message.
                                            detectTapGestures(onLongPress = { model.menuFor = message })
                                        },
                                ) {
                                    MessageBubble(message, isGroup, showChrome = true, highlighted, maxWidth)
                                }
                            }
                        }
                    }
                    if (model.loadingNewer) item(key = "newer") {
                        Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) { Spinner(18.dp) }
                    }
                }
            }
            // The arrow appears when the list is away from its end or newer pages are not loaded.
            // toBottom then either scrolls or reloads the newest page.
            if (!nearBottom || model.after != null) {
                Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.BottomEnd) {
                    IconBtn(
                        Icons.Filled.KeyboardArrowDown,
                        "Newest messages",
                        { scope.launch { model.toBottom() } },
                        Modifier.shadow(2.dp, RoundedCornerShape(50)).background(colors.panel, RoundedCornerShape(50)),
                    )
                }
            }
        }
    }
}
