/*
 * Renders the inside of one chat bubble as a single vertical Column, driven by a Message and the
 * display flags given to the constructor. Composition runs top to bottom: at most one deletion
 * notice, the group sender name, status and forwarded tags, and a tappable quote preview. After
 * these comes exactly one body branch, chosen in the order unlogged, ciphertext, then normal
 * media, special and text content. That branch yields a Boolean that decides whether a fixed 16dp
 * gap closes the column. Quote taps leave through MessageActions.jumpTo; everything else only
 * displays state.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.WaBlock
import io.github.galtetor.walmobile.core.WaText
import io.github.galtetor.walmobile.core.colorFor
import io.github.galtetor.walmobile.ui.MessageActions
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** Per-message body: deletion notice, sender name, status and forwarded tags, quote,
 *  then the media and text content. */
internal class MessageBubbleContent(
    private val deletedForEveryone: Boolean,
    private val message: Message,
    private val formatter: Formatter,
    private val showSender: Boolean,
    private val isGroup: Boolean,
    private val maxWidth: Dp,
    private val colors: WaColors,
    private val actions: MessageActions,
    private val isUnlogged: Boolean,
) {
    /**
     * Invoked as content(timestampSize). The instance holds no state between calls, so each
     * recomposition reads the constructor values afresh. timestampSize only affects how much
     * trailing space the text body is given.
     */
    @Composable
    operator fun invoke(timestampSize: Dp) {
        // Adds 4 to the timestamp size in dp, then converts the result to sp through the current
        // density. Dp.toSp divides by fontScale, so a 10.dp timestamp gives 14.sp at fontScale 1
        // and about 10.8.sp at fontScale 1.3.
        val smallTextSize = with(LocalDensity.current) { (timestampSize.value + 4f).dp.toSp() }
        Column {
            // The deleted-for-everyone notice takes precedence, so a message that also has
            // deletedForMeAt shows only this one notice.
            if (deletedForEveryone) {
                // Deleted on the same day the message was sent: show only the time.
                val deletedMoment = message.deletedAt!!
                // Compares calendar days as produced by formatter.date, not elapsed hours. A
                // message sent at 23:50 and deleted at 00:10 the next day therefore falls on
                // different epoch days and shows the full date and time.
                val sameDay = formatter.date(deletedMoment).toEpochDay() == formatter.date(message.ts).toEpochDay()
                Row(
                    modifier = Modifier.padding(bottom = 4f.dp),
                    horizontalArrangement = Arrangement.spacedBy(4f.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The danger colour marks a deletion for everyone, unlike the muted icon used
                    // for a deletion on this user's devices.
                    WaIcon(WaIcons.ban, 14f.dp, colors.danger)
                    Text(
                        // deletedBy is "admin" when a group admin removed the message.
                        text = (
                            if (message.deletedBy ==
                                "admin"
                            ) {
                                "Deleted by a group admin"
                            } else {
                                "Deleted for everyone"
                            }
                        ) +
                            " · " +
                            (if (sameDay) formatter.time(deletedMoment) else formatter.dateTime(deletedMoment)) +
                            if (isUnlogged) {
                                ""
                            } else {
                                " · logged copy"
                            },
                        style = WaType.tiny.copy(
                            fontSize = 11.7f.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.danger,
                    )
                }
            } else if (message.deletedForMeAt != null) {
                // Deleted only on this user's devices; the logged copy is still shown.
                Row(
                    modifier = Modifier.padding(bottom = 4f.dp),
                    horizontalArrangement = Arrangement.spacedBy(4f.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WaIcon(WaIcons.ban, 14f.dp, colors.muted)
                    Text(
                        text = "Deleted on your devices · logged copy",
                        style = WaType.tiny.copy(
                            fontSize = 11.7f.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = colors.muted,
                    )
                }
            }
            // Shown only when all three hold: showSender is set, the message is from someone else,
            // and the chat is a group. The name colour is keyed on senderId first, then on
            // senderName, so a sender with an id keeps one colour even if their display name
            // changes.
            if (showSender && !message.fromMe && isGroup) {
                Text(
                    text = message.senderName ?: "Unknown",
                    style = WaType.small.copy(fontWeight = FontWeight.SemiBold),
                    color = Color(colorFor(message.senderId ?: message.senderName ?: "")),
                    modifier = Modifier.padding(bottom = 2f.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Status and forwarded tags are independent, so a message can show both, one under the
            // other.
            if (message.isStatus) {
                MutedText(text = "Status update", style = WaType.small)
            }
            if (message.forwarded) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(3f.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WaIcon(WaIcons.forward, 14f.dp, colors.muted)
                    Text(
                        text = "Forwarded",
                        style = WaType.tiny.copy(
                            fontSize = 11.7f.sp,
                            fontStyle = FontStyle.Italic,
                        ),
                        color = colors.muted,
                    )
                }
            }
            // The quote block appears only when the message carries a quote. Its width is capped
            // at the same maxWidth as the media.
            message.quoted?.let { quote ->
                Row(
                    modifier = Modifier
                        .padding(
                            top = 2f.dp,
                            bottom = 5f.dp,
                        )
                        .widthIn(max = maxWidth)
                        .height(IntrinsicSize.Min)
                        .clip(RoundedCornerShape(6f.dp))
                        .background(colors.quoteBg)
                        .clickable(
                            enabled = quote.id != null,
                            onClickLabel = "Jump to quoted message",
                        ) {
                            // Passes the whole quote rather than its id, so jumpTo decides how to
                            // locate the original message.
                            actions.jumpTo(quote)
                        },
                    verticalAlignment = Alignment.Top,
                ) {
                    // This 4dp strip is the coloured bar down the quote's left edge. It fills the
                    // Row's intrinsic height.
                    Box(
                        modifier = Modifier
                            .width(4f.dp)
                            .fillMaxHeight()
                            .background(colors.accent),
                    )
                    Column(
                        modifier = Modifier.padding(
                            horizontal = 8f.dp,
                            vertical = 5f.dp,
                        ),
                    ) {
                        // The header reads "You" for the user's own quoted messages, otherwise the
                        // sender name, with "Unknown" as the fallback.
                        Text(
                            text = if (quote.fromMe)
                                "You"
                            else
                                quote.senderName ?: "Unknown",
                            style = WaType.tiny.copy(
                                fontSize = 12f.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                            color = colors.accentOnPanel,
                            maxLines = 1,
                        )
                        // The preview prefers the quoted text after WaText.strip. Without text, it
                        // uses the QUOTE_LABEL entry for the quote's type, and "Message" if that
                        // lookup gives null. At most three lines are shown before the ellipsis.
                        Text(
                            text = quote.text?.let { WaText.strip(it) } ?: QUOTE_LABEL[quote.type] ?: "Message",
                            style = WaType.small,
                            color = colors.text2,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            // True when the body ends in a text line that leaves room for the timestamp.
            val hasRunewordsHeader = when {
                // The branches are checked in order. An unlogged message never reaches the
                // ciphertext or media checks, even if its type is Ciphertext.
                isUnlogged -> {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(4f.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WaIcon(WaIcons.ban, 14f.dp, colors.muted)
                        Text(
                            text = "This message was deleted before it could be logged.",
                            style = WaType.bubble.copy(fontStyle = FontStyle.Italic),
                            color = colors.muted,
                        )
                    }
                    // Returning false causes the 16dp bottom gap to be added after this
                    // placeholder.
                    false
                }
                // Ciphertext messages show a waiting placeholder in place of any media or text and
                // also end with the bottom gap.
                message.type == MessageType.Ciphertext -> {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(4f.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        WaIcon(WaIcons.clock, 14f.dp, colors.muted)
                        Text(
                            text = "Waiting for this message…",
                            style = WaType.bubble.copy(fontStyle = FontStyle.Italic),
                            color = colors.muted,
                        )
                    }
                    false
                }
                else -> {
                    // Media and Special are composed for every other message type before its text,
                    // including Poll and Unknown. Those composables decide themselves whether they
                    // draw anything.
                    MessageMedia(
                        message = message,
                        maxWidth = maxWidth,
                    )
                    Special(message)
                    val content = message.text
                    // Poll text is skipped here; the text of every other type is drawn below the
                    // media and special content.
                    if (content != null && message.type != MessageType.Poll) {
                        // Keyed on the text, so the parse reruns only when the content changes,
                        // not on every recomposition. The result is true unless the last parsed
                        // block is a WaBlock.Pre; an empty parse also gives true.
                        val needsRunewordsHeader = remember(content) {
                            val lines = WaText.parse(content, emptyList())
                            !(lines.lastOrNull() is WaBlock.Pre)
                        }
                        // The size is smallTextSize when the text does not end in a Pre block, and
                        // 0.sp when it does. In the 0.sp case, the 16dp gap below takes the place
                        // of that trailing space.
                        WaTextView(
                            text = content,
                            mentions = message.mentions,
                            modifier = Modifier,
                            size = if (!needsRunewordsHeader) 0.sp else smallTextSize,
                        )
                        needsRunewordsHeader
                    } else {
                        // No text, or a poll, yields false, so these bubbles also get the bottom
                        // gap.
                        false
                    }.also { if (message.type == MessageType.Unknown && content == null) {
                        Text(
                            text = "Unsupported message type",
                            style = WaType.small.copy(fontStyle = FontStyle.Italic),
                            color = colors.muted,
                        )
                    } }
                }
            }
            // Otherwise reserve a gap below the content for the timestamp.
            if (!hasRunewordsHeader) Spacer(modifier = Modifier.height(16f.dp))
        }
    }
}
