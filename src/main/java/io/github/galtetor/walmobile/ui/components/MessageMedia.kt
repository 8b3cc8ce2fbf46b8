/*
 * Renders the non-text parts of a message inside its bubble. MessageMedia picks a renderer by
 * type: VisualMedia for images, stickers, videos and GIFs, VoiceNote for voice notes and audio,
 * DocumentRow for documents, and only a status line for view-once media. Special draws locations,
 * polls, contact cards, calls and system notices on its own. Every renderer reads the theme
 * colours, the session and the message actions from composition locals. Until a file is
 * downloaded, each one adds a MediaStatusRow, whose Retry launches actions.retryMedia. formatSize
 * and formatDuration produce the short labels used throughout.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import coil3.compose.AsyncImage
import io.github.galtetor.walmobile.core.MediaStatus
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The media of a message: image, sticker, video or GIF (tap to view), voice note or audio with
 * play/pause, or a document (tap to open), each with its download status. Stored files are
 * read through their walm:// url by the session's image loader and audio player.
 */
@Composable
fun MessageMedia(message: Message, maxWidth: Dp) {
    // A message without media draws nothing here, even when its type is a media type.
    val media = message.media ?: return
    // Types not listed fall through to the empty else and draw nothing.
    when (message.type) {
        MessageType.Image, MessageType.Sticker, MessageType.Video, MessageType.Gif -> VisualMedia(message, maxWidth)
        MessageType.Ptt, MessageType.Audio -> VoiceNote(message)
        MessageType.Document -> DocumentRow(message)
        // View-once media never shows the file, only its status line.
        MessageType.ViewOnce -> MediaStatusRow(message, media.status)
        else -> {}
    }
}

/**
 * Sizes a box from the stored dimensions and fills it with the thumbnail. Once the file is
 * downloaded, it overlays the full image (images and stickers) or a play badge (videos and GIFs).
 * Taps open the media only after the download.
 */
@Composable
private fun VisualMedia(message: Message, maxWidth: Dp) {
    val colors = LocalWaColors.current
    val session = LocalSession.current
    val actions = LocalMessageActions.current
    val media = message.media ?: return
    val sticker = message.type == MessageType.Sticker
    // Stickers are capped at 150 dp and other media at 300 dp, and neither is ever wider than
    // maxWidth.
    val width = if (sticker) min(maxWidth, 150.dp) else min(maxWidth, 300.dp)
    val w = media.width
    val h = media.height
    // Aspect ratio from the stored size, kept between tall 1:2 and wide 2:1.
    val ratio = if (w != null && h != null && w > 0 && h > 0) (w / h).toFloat().coerceIn(0.5f, 2f) else if (sticker) 1f else 4f / 3f
    val url = media.url
    // Both conditions are needed. A Downloaded status without a url still counts as not
    // downloaded.
    val downloaded = media.status == MediaStatus.Downloaded && url != null
    // The data URL is decoded again only when media.thumb changes, not on every recomposition.
    val thumb = remember(media.thumb) { media.thumb?.let { decodeDataUrl(it) } }
    Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The box is clickable only once downloaded. Before that, taps do nothing and no "View"
        // action is offered.
        Box(
            Modifier
                .width(width)
                .height(width / ratio)
                .clip(RoundedCornerShape(6.dp))
                .background(if (sticker) Color.Transparent else colors.panel2)
                .clickable(enabled = downloaded, onClickLabel = "View") { actions.openMedia(message) },
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail is drawn first. It sits under the full image while that loads, and it
            // stays as the only picture for videos and GIFs.
            if (thumb != null) {
                Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Only images and stickers load the stored file. Videos and GIFs keep the thumbnail
            // and get a play badge.
            val still = message.type == MessageType.Image || sticker
            // The full image needs the session's image loader. With no session, only the thumbnail
            // shows.
            if (downloaded && still && session != null) {
                // Without text, the content description falls back to the media label for the
                // type.
                AsyncImage(
                    model = url,
                    contentDescription = message.text ?: QUOTE_LABEL[message.type],
                    imageLoader = session.imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (sticker) ContentScale.Fit else ContentScale.Crop,
                )
            }
            // The play badge does not depend on the session; only on the download state and the
            // type.
            if (downloaded && !still) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(Color(0x99000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    WaIcon(WaIcons.play, 30.dp, Color.White, contentDescription = "Play")
                }
            }
            // The GIF badge is drawn in the top-start corner whether or not the file is
            // downloaded.
            if (message.type == MessageType.Gif) {
                Badge("GIF", BadgeTone.Gray, modifier = Modifier.align(Alignment.TopStart).padding(6.dp))
            }
        }
        // If status is Downloaded but url is null, this call is made, yet MediaStatusRow returns
        // before drawing anything.
        if (!downloaded) MediaStatusRow(message, media.status)
    }
}

/** What happened to the download, with a retry where one can help. */
@Composable
private fun MediaStatusRow(message: Message, status: MediaStatus) {
    val colors = LocalWaColors.current
    val actions = LocalMessageActions.current
    val scope = rememberCoroutineScope()
    val media = message.media
    // Retry is offered only for None, Failed and Skipped. Pending, TooLarge, ViewOnce and
    // Unavailable show text alone.
    val (text, retry) = when (status) {
        MediaStatus.None -> "Not downloaded" to true
        MediaStatus.Pending -> "Downloading…" to false
        // This returns from the whole composable, so a Downloaded status draws no row at all.
        MediaStatus.Downloaded -> return
        MediaStatus.Failed -> "Download failed" to true
        // The size is appended when it is known. For example, 5242880 bytes gives "Too large to
        // download (5.0 MB)".
        MediaStatus.TooLarge -> "Too large to download" + (media?.size?.let { " (${formatSize(it)})" } ?: "") to false
        MediaStatus.Skipped -> "Not downloaded" to true
        MediaStatus.ViewOnce -> "View-once media — not kept" to false
        MediaStatus.Unavailable -> "Media no longer available" to false
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A spinner shows only while Pending. Every other status shows the info icon.
        if (status == MediaStatus.Pending) Spinner(14.dp) else WaIcon(WaIcons.info, 14.dp, colors.muted)
        Text(text, color = colors.muted, style = WaType.small.copy(fontStyle = FontStyle.Italic))
        if (retry) {
            // retryMedia is suspending, so it runs in this row's coroutine scope, which is
            // cancelled when the row leaves composition.
            LinkButton("Retry", { scope.launch { actions.retryMedia(message.id) } }, style = WaType.small)
        }
    }
}

/** A voice note or audio file: play/pause through the session's audio controller and a seek bar. */
@Composable
private fun VoiceNote(message: Message) {
    val colors = LocalWaColors.current
    val media = message.media ?: return
    val audio = LocalSession.current?.audio
    val url = media.url
    // Playback also needs the session's audio controller. Without one, the note falls back to the
    // static label and a status row.
    val downloaded = media.status == MediaStatus.Downloaded && url != null && audio != null
    Column(Modifier.widthIn(min = 220.dp, max = 300.dp).padding(bottom = 4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // audio and url are tested again so the compiler treats them as non-null inside this
            // branch.
            if (audio != null && url != null && downloaded) {
                // Every voice note observes the same controller state. mine tells whether that
                // state belongs to this message.
                val state by audio.state.collectAsState()
                val mine = state.id == message.id
                val playing = mine && state.playing
                // The player's duration is used once this note is loaded and the duration is
                // known. Otherwise durationSec is converted to milliseconds, for example 12.5 s
                // gives 12500.
                val total = if (mine && state.duration > 0) state.duration else ((media.durationSec ?: 0.0) * 1000).toLong()
                // Notes that are not loaded always show position 0.
                val position = if (mine) state.position else 0L
                IconBtn(
                    if (playing) WaIcons.pause else WaIcons.play,
                    if (playing) "Pause" else "Play",
                    { if (playing) audio.pause() else audio.play(message.id, url) },
                    tint = colors.accent,
                )
                // The value is position over total. For example, 3000 of 12000 gives 0.25. A drag
                // to 0.5 seeks to 6000 ms. The slider is enabled only for the loaded note, and a
                // zero total pins it to 0.
                Slider(
                    value = if (total > 0) (position.toFloat() / total).coerceIn(0f, 1f) else 0f,
                    onValueChange = { audio.seek(message.id, (it * total).toLong()) },
                    modifier = Modifier.weight(1f),
                    enabled = mine,
                    colors = SliderDefaults.colors(
                        thumbColor = colors.accent,
                        activeTrackColor = colors.accent,
                        inactiveTrackColor = colors.border,
                        disabledThumbColor = colors.muted,
                        disabledInactiveTrackColor = colors.border,
                    ),
                )
                // The label shows the elapsed position once playback has moved. Otherwise it shows
                // the total.
                Text(formatDuration(if (mine && position > 0) position else total), color = colors.muted, style = WaType.tiny)
            } else {
                // The mic icon marks voice notes and the play icon marks other audio.
                WaIcon(if (message.type == MessageType.Ptt) WaIcons.mic else WaIcons.play, 22.dp, colors.muted)
                // The label reads, for example, "Voice message · 0:12". Without durationSec it
                // reads just "Voice message" or "Audio".
                Text(
                    (if (message.type == MessageType.Ptt) "Voice message" else "Audio") +
                        (media.durationSec?.let { " · " + formatDuration((it * 1000).toLong()) } ?: ""),
                    color = colors.text2,
                    style = WaType.small,
                )
            }
        }
        // The status row follows the same downloaded flag, which includes the audio controller. A
        // downloaded file with no controller can therefore reach MediaStatusRow, which draws
        // nothing for Downloaded.
        if (!downloaded) MediaStatusRow(message, media.status)
    }
}

/** A document: icon, name and size; a tap opens it in another app, the icon saves it. */
@Composable
private fun DocumentRow(message: Message) {
    val colors = LocalWaColors.current
    val actions = LocalMessageActions.current
    val media = message.media ?: return
    // As with visual media, a Downloaded status without a url counts as not downloaded.
    val downloaded = media.status == MediaStatus.Downloaded && media.url != null
    Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Opening runs only after the download. Before that, the row is inert apart from its
        // status line.
        Row(
            Modifier
                .widthIn(min = 220.dp, max = 320.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(colors.quoteBg)
                .clickable(enabled = downloaded, onClickLabel = "Open") { actions.openDocument(message) }
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WaIcon(WaIcons.document, 28.dp, colors.accent2)
            Column(Modifier.weight(1f)) {
                Text(
                    media.filename ?: "Document",
                    color = colors.text,
                    style = WaType.small.copy(fontWeight = FontWeight.Medium),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Missing parts are dropped. Size and mime give, for example, "1.5 KB ·
                // application/pdf", and nothing is shown when both are null.
                val details = listOfNotNull(media.size?.let { formatSize(it) }, media.mime)
                if (details.isNotEmpty()) MutedText(details.joinToString(" · "), style = WaType.tiny, maxLines = 1)
            }
            if (downloaded) {
                // Saving has its own button, shown only once downloaded, separate from the row's
                // open tap.
                IconBtn(WaIcons.download, "Save", { actions.saveMedia(message) }, size = 36.dp, iconSize = 20.dp)
            }
        }
        // Documents not yet downloaded get the status line under the row.
        if (!downloaded) MediaStatusRow(message, media.status)
    }
}

/**
 * The parts of a message that are not text or media: location, poll, contact cards, call log
 * and system notices.
 */
@Composable
fun Special(message: Message) {
    // Each part is drawn only when it is present, in this fixed order. A message carrying several
    // parts shows all of them.
    val colors = LocalWaColors.current
    val uriHandler = LocalUriHandler.current
    message.location?.let { loc ->
        val url = loc.url ?: String.format(Locale.ROOT, "https://maps.google.com/?q=%.6f,%.6f", loc.lat, loc.lng)
        // The detail lines are the address when present, then the coordinates to five decimals.
        SpecialRow(WaIcons.location, loc.name ?: "Location", listOfNotNull(loc.address, String.format(Locale.ROOT, "%.5f, %.5f", loc.lat, loc.lng)), colors) {
            // A failure to open the link is caught and dropped, so the tap simply does nothing.
            runCatching { uriHandler.openUri(url) }
        }
    }
    // Options are drawn as plain text with empty circles. The poll cannot be answered here.
    message.poll?.let { poll ->
        Column(Modifier.padding(bottom = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                WaIcon(WaIcons.poll, 18.dp, colors.accent2)
                Text(poll.name, color = colors.text, style = WaType.bubble.copy(fontWeight = FontWeight.SemiBold))
            }
            for (option in poll.options) {
                Text("○  " + option.name, color = colors.text2, style = WaType.bubble)
            }
            // The hint follows the poll's multiSelect flag.
            MutedText(if (poll.multiSelect) "Select one or more" else "Select one", style = WaType.tiny)
        }
    }
    // One row per card. The title falls back to "Contact", the line shows the first TEL value if
    // any, and the rows are not clickable.
    message.vcards.forEach { card ->
        SpecialRow(WaIcons.contact, card.name ?: "Contact", listOfNotNull(phoneOf(card.vcard)), colors, null)
    }
    message.call?.let { call ->
        val kind = if (call.video) "Video call" else "Voice call"
        // Underscores in the outcome become spaces. The duration is added only when above 0, so 65
        // s gives "1:05".
        val details = listOfNotNull(call.outcome?.replace('_', ' '), call.durationSec?.takeIf { it > 0 }?.let { formatDuration((it * 1000).toLong()) })
        // The details are joined into one line and then filtered, so a call with neither outcome
        // nor duration shows no empty line.
        SpecialRow(if (call.video) WaIcons.video else WaIcons.call, kind, listOf(details.joinToString(" · ")).filter { it.isNotEmpty() }, colors, null)
    }
    message.system?.let { system ->
        val text = system.text ?: listOfNotNull(system.subtype?.replace('_', ' '), system.author).joinToString(" · ").ifEmpty { "System notice" }
        Text(
            text,
            Modifier.padding(bottom = 4.dp),
            color = colors.text2,
            style = WaType.small.copy(fontStyle = FontStyle.Italic),
        )
    }
}

/**
 * A shared card for location, contact and call rows. It takes a tap only when onClick is not null.
 */
@Composable
private fun SpecialRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, lines: List<String>, colors: WaColors, onClick: (() -> Unit)?) {
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .widthIn(min = 200.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colors.quoteBg)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon size and tint are the same for every kind; only the vector differs.
        WaIcon(icon, 26.dp, colors.accent2)
        Column {
            Text(title, color = colors.text, style = WaType.small.copy(fontWeight = FontWeight.SemiBold))
            // Each detail line is capped at two lines.
            for (line in lines) MutedText(line, style = WaType.tiny, maxLines = 2)
        }
    }
}

/** The first TEL value of a vCard. */
private fun phoneOf(vcard: String): String? =
    vcard.lineSequence().firstOrNull { it.startsWith("TEL", ignoreCase = true) }?.substringAfter(':')?.trim()?.ifEmpty { null }

/** 1536 → "1.5 KB". */
internal fun formatSize(bytes: Long): String = when {
    // The unit switches at 1024 and 1048576. For example, 1023 gives "1023 B" and 1048576 gives
    // "1.0 MB".
    bytes < 1024 -> "$bytes B"
    // Locale.ROOT keeps the decimal point as '.' whatever the device locale.
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/** 65000 ms → "1:05". */
internal fun formatDuration(ms: Long): String {
    // Negative input is clamped to "0:00". Minutes never roll into hours, so 3725000 ms gives
    // "62:05".
    val seconds = (ms / 1000).coerceAtLeast(0)
    // Seconds are zero-padded to two digits: 5 s gives "0:05".
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
