/*
 * Draws a 44 dp accent-coloured circle with a white icon and passes clicks to onClick only while
 * enabled.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

/**
 * Body of SendButton, the round accent button at the end of the composer.
 */
class SendButtonContent(
    changed: Int,
    defaults: Int,
    private val icon: ImageVector,
    private val description: String,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
) {
    private val changed: Int = changed
    private val defaults: Int = defaults

    @Composable
    operator fun invoke() {
        val colors = LocalWaColors.current
        // alpha comes before clip and background, so a disabled button fades as a whole, icon
        // included. clickable with enabled false ignores taps but keeps the button's place in the
        // layout.
        Box(
            Modifier
                .size(44.dp)
                .alpha(if (enabled) 1f else 0.5f)
                .clip(CircleShape)
                .background(colors.accent)
                .clickable(enabled = enabled, role = Role.Button, onClickLabel = description, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // description serves both as the click action label and as the icon's content
            // description.
            WaIcon(icon, 22.dp, Color.White, contentDescription = description)
        }
    }
}
