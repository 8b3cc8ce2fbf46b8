/*
 * Draws a full-width warning strip: an icon followed by the caller's content in one row, with
 * background and icon tint chosen by the theme's dark flag.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons

/** Body of WarnBanner: a full-width warning strip; content is laid out in a row after the icon. */
internal class WarnBannerOrLayoutLambda(
    private val modifier: Modifier,
    private val content: @Composable RowScope.() -> Unit,
    changed: Int,
    private val kind: Byte,
) {
    @Composable
    operator fun invoke() {
        val colors = LocalWaColors.current
        // Background and icon tint are each picked from two fixed colours by colors.isDark, so the
        // strip follows only the light or dark mode and takes no other palette colour.
        Row(
            modifier
                .fillMaxWidth()
                .background(if (colors.isDark) Color(0xFF3D3418) else Color(0xFFFFF3C4))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WaIcon(WaIcons.warn, 18.dp, if (colors.isDark) Color(0xFFF5C451) else Color(0xFFB7791F))
            // content runs inside the Row's RowScope, so callers can use weight or align on its
            // children; it comes after the 18dp icon with an 8dp gap.
            content()
        }
    }
}
