/*
 * Renders a rounded search bar: a leading icon, a single-line text field, a clear button while
 * text is present, and a slot filled by the caller. The query is held by the caller; the field
 * only forwards edits through onQueryChange, so typed text shows only after the caller passes the
 * new query back in. The focusRequester given in is attached to the field, so code outside can
 * move focus to it.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.MainShellFieldDecoration
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Body of SearchBox: a one-line search field. The keyboard's search key runs onSearch;
 * trailingIcon sits at the end of the box (for example a search button).
 */
internal class SearchBoxLambda(
    private val query: String,
    private val onQueryChange: Function1<String, Unit>,
    private val placeholder: String,
    private val modifier: Modifier,
    private val onSearch: Function0<Unit>,
    private val focusRequester: FocusRequester,
    private val trailingIcon: @Composable () -> Unit,
    private val changed: Int,
    defaults: Int,
) {
    private val defaults: Byte = defaults.toByte()

    @Composable
    operator fun invoke() {
        val colors = LocalWaColors.current
        // Clipping comes before the background so the fill stays inside the 8dp corners; the start
        // padding is 12dp and the others 4dp.
        Row(
            modifier
                .clip(RoundedCornerShape(8.dp))
                .background(colors.panel2)
                .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WaIcon(WaIcons.search, 20.dp, colors.muted)
            // weight(1f) gives the field all width left after the icon, the clear button and the
            // trailing slot. The keyboard shows a search action that calls onSearch, and
            // decorationBox passes the inner field to MainShellFieldDecoration along with the
            // query and placeholder.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f).focusRequester(focusRequester).padding(vertical = 8.dp),
                textStyle = WaType.base.copy(color = colors.text),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                decorationBox = { inner -> MainShellFieldDecoration(query, placeholder, colors, true).invoke(inner) },
            )
            // The clear button exists only while the query is non-empty; it sends "" through
            // onQueryChange, and once the caller applies that the button disappears.
            if (query.isNotEmpty()) {
                IconBtn(WaIcons.close, "Clear", { onQueryChange("") }, size = 36.dp, iconSize = 18.dp)
            }
            // The trailing slot is always drawn last, after the clear button when it is shown; an
            // empty lambda leaves the end of the bar bare.
            trailingIcon()
        }
    }
}
