/*
 * Draws the chat list pane and decides which chats it shows. filterChats narrows the view model's
 * chats by archive state, group kind and a case-insensitive query, then orders them by the time of
 * their last message. ChatListPane reruns that filter only when the chats, the query or the filter
 * change, and passes the result to a row builder for a lazy column. The search box and the chips
 * read and write model.query and model.filter directly, so they share that state with the
 * filtering. Searching all messages leaves the pane through onSearch, and opening a chat leaves it
 * through onOpen.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatKind
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.WaText
import io.github.galtetor.walmobile.ui.LocalMessageSender
import io.github.galtetor.walmobile.ui.MainShellLambda23
import io.github.galtetor.walmobile.ui.components.Avatar
import io.github.galtetor.walmobile.ui.components.Badge
import io.github.galtetor.walmobile.ui.components.BadgeTone
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.FilterChip
import io.github.galtetor.walmobile.ui.components.IconBtn
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.NewChatDialog
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.components.SearchBox
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.QUOTE_LABEL
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** Which chats the list shows: the active ones, the groups among them, or the archived ones. */
enum class ChatFilter(val label: String) {
    /**
     * Each label is the text of its filter chip, and the pane draws the chips in declaration
     * order.
     */
    All("All"),
    Groups("Groups"),
    Archived("Archived"),
}

/** [chats] that pass [filter] and whose name or id contains [query], newest first. */
fun filterChats(chats: List<ChatSummary>, query: String, filter: ChatFilter): ArrayList<ChatSummary> {
    // Trimming first means a query of only spaces matches every chat. " Ann " searches for "Ann",
    // which matches the name "Joanna" or any id containing "ann" in any case.
    val q = query.trim()
    // Chats with no lastTs sort as timestamp 0, so they fall to the end. Kotlin's sort is stable,
    // so such chats keep their incoming order among themselves.
    return chats
        .filter {
            // The archive test runs before the query. Groups keeps only unarchived group chats, so
            // an archived group appears only under Archived.
            when (filter) {
                ChatFilter.All -> !it.archived
                ChatFilter.Groups -> !it.archived && it.kind == ChatKind.Group
                ChatFilter.Archived -> it.archived
            }
        }
        .filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.id.contains(q, ignoreCase = true) }
        .sortedByDescending { it.lastTs ?: 0L }
        .toCollection(ArrayList())
}

/**
 * The chat list: a filter box (its search key searches all messages instead), the filter chips,
 * and one row per chat, newest first. [selectedId] marks the open chat beside the list; [onOpen]
 * gets a chat id, [onSearch] the query.
 */
@Composable
fun ChatListPane(
    model: ChatListViewModel,
    selectedId: String?,
    onOpen: (String) -> Any?,
    onSearch: (String) -> Any?,
    modifier: Modifier,
    listState: LazyListState,
) {
    val colors = LocalWaColors.current
    // Remembered without keys, so the same instance survives recompositions and does not
    // invalidate the remembered rows below.
    val fmt = remember { Formatter() }
    val chats = model.chats
    // Null until the chats are read, which the when below turns into a spinner or an error note.
    // Keying on the three inputs means typing or tapping a chip refilters, while other
    // recompositions reuse the list.
    val shown = remember(chats, model.query, model.filter) { chats?.let { filterChats(it, model.query, model.filter) } }
    // Whether the new-chat dialog is open. The flag lives only in this composition, so leaving the
    // pane drops it.
    val newChat = remember { mutableStateOf(false) }
    if (newChat.value) {
        // Dismissing the dialog resets the flag. A chat picked in the dialog goes to onOpen, just
        // like a tapped row.
        NewChatDialog(LocalMessageSender.current, { newChat.value = false }, { onOpen(it) })
    }
    Column(modifier.background(colors.panel)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The subtitle counts every logged chat, archived ones included, rather than the
            // filtered list. It is absent until the chats are read.
            PageHeader(Icons.Filled.Email, "Chats", chats?.let { "${it.size} logged" })
            // Typing only changes model.query, which refilters the list. The keyboard's search
            // action and the button below both send the trimmed query to onSearch for a full
            // message search.
            SearchBox(
                model.query,
                { model.query = it },
                "Filter chats",
                Modifier.fillMaxWidth(),
                { onSearch(model.query.trim()) },
            ) {
                IconBtn(WaIcons.search, "Search all messages", { onSearch(model.query.trim()) }, size = 36.dp, iconSize = 20.dp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                for (f in ChatFilter.entries) {
                    // A chip is selected when it equals model.filter. Tapping it sets the filter,
                    // which refilters through the remembered list above.
                    FilterChip(f.label, model.filter == f, { model.filter = f })
                }
                // Pushes the new-chat button to the end of the row.
                Spacer(Modifier.weight(1f))
                // A chat not logged yet is opened by its phone number.
                IconBtn(WaIcons.add, "New chat", { newChat.value = true }, size = 36.dp, iconSize = 20.dp)
            }
            // The list on screen is the last one read; a refresh has failed since.
            if (model.error != null && chats != null) {
                MutedText("The list could not be refreshed; showing the last one read.", style = WaType.small)
            }
        }
        when {
            // The full error note appears only when no list was ever read. When an old list
            // exists, the muted note above reports the failure instead.
            shown == null && model.error != null -> ErrorNote(model.error, Modifier.padding(12.dp))
            shown == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { Spinner() }
            // There are two empty cases: nothing logged at all, or logged chats that the filter or
            // query hide. For example, three archived chats under the All filter give "No chats
            // match."
            shown.isEmpty() -> EmptyState(
                Icons.Filled.Email,
                if (chats.isNullOrEmpty()) "No chats are logged yet." else "No chats match.",
            )
            else -> {
                // The row content is rebuilt only when the list, the selection, the formatter or
                // onOpen change.
                val rows = remember(shown, selectedId, fmt, onOpen) { MainShellLambda23(shown, selectedId, fmt, onOpen, 10) }
                // The caller supplies listState, so the caller keeps the scroll position.
                LazyColumn(Modifier.fillMaxSize(), state = listState) { rows(this) }
            }
        }
    }
}

/**
 * One chat in the list: picture, name, the time of its last message and a preview of it, with a
 * badge counting its deleted messages. [selected] marks the chat open beside the list.
 */
@Composable
fun ChatRow(chat: ChatSummary, selected: Boolean, time: String, onClick: () -> Unit) {
    val colors = LocalWaColors.current
    // The open chat gets the active background. The click label is the chat name, which
    // accessibility services announce.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) colors.active else Color.Transparent)
            .clickable(onClickLabel = chat.name, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.id, chat.name, chat.avatar, chat.kind, 46.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the remaining width and ellipsizes, so the time beside it is
                // never pushed out.
                Text(
                    chat.name,
                    Modifier.weight(1f),
                    color = colors.text,
                    style = WaType.base.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                MutedText(time, style = WaType.small)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                val last = chat.lastMessage
                // The preview is the message text passed through WaText.strip; without text it is
                // the QUOTE_LABEL entry for the message type; failing both it is blank. A chat
                // with no last message shows an empty preview.
                val preview = when {
                    last == null -> ""
                    last.text != null -> WaText.strip(last.text)
                    else -> QUOTE_LABEL[last.type] ?: ""
                }
                // The safe call means a missing last message gives no prefix. For example, your
                // own text "hi" shows as "You: hi".
                val who = if (last?.fromMe == true) "You: " else ""
                MutedText(who + preview, Modifier.weight(1f), style = WaType.small, maxLines = 1)
                // The badge appears only for a positive count, for example "2 deleted".
                if (chat.deletedCount > 0) Badge("${chat.deletedCount} deleted", BadgeTone.Red)
            }
        }
    }
}
