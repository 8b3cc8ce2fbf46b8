package io.github.galtetor.walmobile.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.github.galtetor.walmobile.core.ChatKind
import io.github.galtetor.walmobile.core.colorFor
import io.github.galtetor.walmobile.ui.theme.WaIcons

/**
 * A round chat or contact picture: [avatar] when there is one (a data: URL, or a walm:// or web
 * URL loaded through the session's image loader), otherwise the initials of [name] on the
 * colour that [id] picks.
 */
@Composable
fun Avatar(
    id: String,
    name: String,
    avatar: String? = null,
    kind: ChatKind = ChatKind.User,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    val session = LocalSession.current
    Box(
        modifier.size(size).clip(CircleShape).background(Color(colorFor(id))),
        contentAlignment = Alignment.Center,
    ) {
        val initials = remember(name) { initialsOf(name) }
        if (initials.isEmpty()) {
            WaIcon(if (kind == ChatKind.User) WaIcons.contact else WaIcons.info, size * 0.6f, Color.White)
        } else {
            Text(initials, color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
        when {
            avatar == null -> {}
            avatar.startsWith("data:") -> DataUrlImage(avatar, Modifier.fillMaxSize(), ContentScale.Crop)
            session != null -> AsyncImage(
                model = avatar,
                contentDescription = null,
                imageLoader = session.imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Up to two initials of [name]; empty for a blank name or a phone number. */
private fun initialsOf(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    val letters = words.mapNotNull { w -> w.firstOrNull { it.isLetter() } }
    return letters.take(2).joinToString("") { it.uppercase() }
}

/** An image given inline as a `data:` URL with base64 content; nothing when it cannot be decoded. */
@Composable
fun DataUrlImage(dataUrl: String, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val bitmap = remember(dataUrl) { decodeDataUrl(dataUrl) }
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier, contentScale = contentScale)
    }
}

internal fun decodeDataUrl(dataUrl: String): ImageBitmap? = try {
    val comma = dataUrl.indexOf(',')
    val bytes = Base64.decode(if (comma >= 0) dataUrl.substring(comma + 1) else dataUrl, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
} catch (_: IllegalArgumentException) {
    null
}
