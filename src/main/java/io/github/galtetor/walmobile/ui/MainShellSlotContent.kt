package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.navigation.NavHostController
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** Row content warning that WhatsApp is not linked, with a link that opens WA Web. */
internal class MainShellSlotContent(
    private val colors: WaColors,
    private val controller: NavHostController,
    private val status: WaStatus,
) : @Composable (RowScope) -> Unit {
    // Called directly (MainShellColumnContent): a class passed on as a composable function value
    // lacks its bridge method at run time.
    @Composable
    override fun invoke(scope: RowScope) {
        // Compose passes the row receiver as the argument, so the banner is built in that row's
        // scope.
        scope.banner(controller = controller, status = status)
    }

    @Composable
    private fun RowScope.banner(controller: NavHostController, status: WaStatus) {
        // The click handler sits on the whole Text, so tapping anywhere in the sentence navigates
        // to WaWebRoute, not only the underlined span.
        Text(
            modifier = Modifier.clickable(onClick = { controller.navigate(WaWebRoute) }),
            style = WaType.small,
            text = buildAnnotatedString {
                append("WhatsApp is ")
                // WaState.Qr reads "not linked"; every other state falls through to "unlinked".
                append(if (status.state === WaState.Qr) "not linked" else "unlinked")
                append(" — new messages are not being logged. ")
                withStyle(style = SpanStyle(
                    color = colors.link,
                    textDecoration = TextDecoration.Underline)) {
                    append("Open WA Web")
                }
                append(" to relink.")
            },
            color = colors.text,
        )
    }
}

/**
 * Text field decoration that shows [placeholder] over the field while [value] is empty.
 * With [ellipsize] the placeholder is always shown and cut off with an ellipsis.
 */
internal class MainShellFieldDecoration(
    private val value: String,
    private val placeholder: String?,
    private val colors: WaColors,
    private val ellipsize: Boolean,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(innerTextField: @Composable () -> Unit) {
        Box(contentAlignment = Alignment.TopStart) {
            // With ellipsize, placeholder must be non-null whenever value is empty, or the !!
            // below throws.
            if (ellipsize) {
                if (value.isEmpty()) {
                    Text(
                        text = placeholder!!,
                        style = WaType.base,
                        color = colors.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else if (value.isEmpty() && placeholder != null) {
                Text(
                    text = placeholder,
                    style = WaType.base,
                    color = colors.muted,
                    maxLines = 1,
                )
            }
            // Drawn last so the editable text sits above the placeholder in the Box; it runs on
            // every path, so the field always shows its input.
            innerTextField()
        }
    }
}
