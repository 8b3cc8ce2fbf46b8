/*
 * Draws a rounded panel holding an icon, a one-line title with an optional muted subtitle, a
 * cancel button, and the caller's extra content underneath. invoke reads theme colours from
 * LocalWaColors on each composition and passes the stored constructor values straight to the child
 * composables, holding no state of its own.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of ComposeBar, the strip above the input: what the next send refers to (title, subtitle),
 * a close button (onClick) and optional extra content below. changed keeps its full Int, but
 * defaults keeps only its low 8 bits.
 */
class ComposeBarContent(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val onClick: () -> Unit,
    private val content: @Composable () -> Unit,
    private val changed: Int,
    defaults: Int,
) {
    /**
     * For example, a defaults value of 0x1FF (511) is stored as the Byte -1.
     */
    private val defaults: Byte = defaults.toByte()

    @Composable
    operator fun invoke() {
        val colors = LocalWaColors.current
        // The first padding sits outside clip and background, so it spaces the panel from its
        // surroundings; the second padding insets the children within the coloured area.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, top = 6.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.panel)
                .padding(start = 10.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                WaIcon(this@ComposeBarContent.icon, 20.dp, colors.accent2)
                // weight(1f) gives the text the width left after the icon and the 36 dp cancel
                // button, so a long title ellipsizes instead of pushing the button off.
                Column(Modifier.weight(1f)) {
                    Text(
                        this@ComposeBarContent.title,
                        color = colors.accentOnPanel,
                        style = WaType.small.copy(fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An empty subtitle draws nothing, so no blank second line is reserved.
                    if (subtitle.isNotEmpty()) MutedText(subtitle, style = WaType.small, maxLines = 1)
                }
                IconBtn(WaIcons.close, "Cancel", this@ComposeBarContent.onClick, size = 36.dp, iconSize = 18.dp)
            }
            // Extra content goes below the row, inside the same panel and inner padding.
            this@ComposeBarContent.content()
        }
    }
}
