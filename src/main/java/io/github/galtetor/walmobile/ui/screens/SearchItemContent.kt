/*
 * Turns lists of search hits, chat summaries and deleted-message feed entries into lazy-list
 * items, one item for each element given. The caller passes the data, colors and a Formatter. Taps
 * go back out through callbacks, except in-chat hits, which call ChatViewModel.jumpTo directly. No
 * state is kept here: each item is rebuilt from its element, and WaType supplies the shared text
 * styles.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.DeletedFeedItem
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.ui.components.Avatar
import io.github.galtetor.walmobile.ui.components.Badge
import io.github.galtetor.walmobile.ui.components.BadgeTone
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** Search hits as cards: avatar, chat name, time, a "deleted" badge and a two-line preview. */
fun LazyListScope.searchHitCards(
    hits: List<SearchHit>,
    c: WaColors,
    fmt: Formatter,
    onOpen: (ChatRef, Message) -> Unit,
) {
    // No key is given, so items are identified by their position in the list, and an empty list
    // adds nothing.
    items(hits) { hit ->
        Row(
            Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(c.panel2)
                .clickable { onOpen(hit.chat, hit.message) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val chat = hit.chat
            val message = hit.message
            Avatar(chat.id, chat.name, null, chat.kind, 36.dp)
            // The weight makes this column take the width left over after the 36dp avatar and the
            // 12dp gap, so long text is cut off rather than widening the card.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val name = hit.chat.name
                    val base = WaType.base
                    val style = base.copy(fontWeight = FontWeight.Bold)
                    // The name gets the remaining width of the header row and is cut to one line,
                    // so the timestamp after it stays visible.
                    Text(
                        name,
                        Modifier.weight(1f),
                        color = c.text,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = style,
                    )
                    MutedText(fmt.dateTime(message.ts), style = WaType.small)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge appears only when the message has a deletion time.
                    if (message.deletedAt != null) {
                        Badge("deleted", BadgeTone.Red)
                    }
                    // This reads as `if (fromMe) "You" else (senderName ?: "")`. For example,
                    // fromMe false with a null senderName and the text "hi" gives the preview ":
                    // hi".
                    val sender = if (message.fromMe) "You" else message.senderName ?: ""
                    Text(
                        "$sender: ${message.text ?: ""}",
                        color = c.text2,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = WaType.base,
                    )
                }
            }
        }
    }
}

/** Chat list rows; the row whose id equals [selectedId] is shown as selected. */
fun LazyListScope.chatRows(
    chats: List<ChatSummary>,
    selectedId: String?,
    fmt: Formatter,
    onOpen: (String) -> Unit,
) {
    items(chats) { chat ->
        val selected = chat.id == selectedId
        val time = fmt.listTime(chat.lastTs)
        ChatRow(chat, selected, time) { onOpen(chat.id) }
    }
}

/** Compact search hits inside an open chat: time and a one-line preview, split by a divider. */
fun LazyListScope.searchHitRows(
    hits: List<SearchHit>,
    model: ChatViewModel,
    c: WaColors,
    fmt: Formatter,
) {
    items(hits) { hit ->
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { model.jumpTo(hit) }
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            MutedText(fmt.listTime(hit.message.ts), style = WaType.small)
            Text(
                hit.message.text ?: "",
                color = c.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = WaType.base,
            )
        }
        // A 1dp strip in the border color follows every hit, including the last one, and acts as a
        // divider.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(c.border)
        )
    }
}

/** Deleted-message feed entries, each laid out within a width-limited box. */
fun LazyListScope.deletedItems(
    feed: List<DeletedFeedItem>,
    c: WaColors,
    fmt: Formatter,
    onOpen: (ChatRef, Message) -> Unit,
) {
    items(feed) { item ->
        val chat = item.chat
        val message = item.message
        // Like the search cards, the entry fills the width up to a 900dp cap, and
        // DeletedScreenContent renders it inside that box.
        BoxWithConstraints(
            Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth()
        ) {
            DeletedScreenContent(c, message, chat, onOpen, fmt)
        }
    }
}
