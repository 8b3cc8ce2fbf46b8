/*
 * Builds two composable lambdas that callers hand to layout scopes: a search row for a lazy list
 * and the body of an authentication card. Both are plain functions that return lambdas, so nothing
 * is composed until the caller places the lambda as an item or as content. All state, such as the
 * query, the searching flag and the focus requester, belongs to the caller and is only read here.
 * The card reads maxWidth from the constraints scope to choose its paddings, while the caller's
 * wide flag sets the card width.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.SearchBox
import io.github.galtetor.walmobile.ui.components.WaIcon
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * Arguments go to SearchBox by position, so they must keep the order of its parameter list.
 */
fun searchBoxItem(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    focusRequester: FocusRequester,
    searching: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    SearchBox(
        query,
        onQueryChange,
        "At least 2 characters",
        Modifier.widthIn(max = 900.dp).fillMaxWidth().padding(vertical = 4.dp),
        onSearch,
        focusRequester,
    ) {
        // Enabled only when no search is running and the query has at least 2 characters: "a"
        // leaves it disabled, and "ab" with searching false enables it, matching the placeholder
        // text.
        TextButton(onClick = onSearch, enabled = !searching && query.length >= 2) {
            Text("Search")
        }
    }
}

/**
 * Must run as BoxWithConstraints content, because it reads maxWidth. The banner Box comes first,
 * so the scrolling Column draws over it. Insets and outer padding are applied inside
 * verticalScroll, so they scroll with the card.
 */
fun authCardContent(
    t: WaColors,
    wide: Boolean,
    title: String,
    hint: String?,
    content: @Composable () -> Unit,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    // Narrow screens get tighter paddings
    val compact = maxWidth < 600.dp
    Box(Modifier.fillMaxWidth().height(220.dp).background(t.authBanner))
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 24.dp else 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The width is capped at 620dp when wide, otherwise 440dp. On a 500dp screen, compact
        // padding leaves 476dp, which the cap cuts to 440dp. Shadow comes before clip so the
        // shadow is not clipped away. Background comes after clip so its corners are rounded, and
        // the inner padding follows it so the panel colour also fills the padded area.
        Column(
            Modifier
                .widthIn(max = if (wide) 620.dp else 440.dp)
                .fillMaxWidth()
                .shadow(
                    24.dp,
                    RoundedCornerShape(12.dp),
                    ambientColor = Color(0x3D0B141A),
                    spotColor = Color(0x3D0B141A),
                )
                .clip(RoundedCornerShape(12.dp))
                .background(t.panel)
                .padding(if (compact) 22.dp else 32.dp),
        ) {
            Row(
                Modifier.padding(bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(t.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    WaIcon(WaIcons.shield, 26.dp, Color.White)
                }
                // The brand label changes colour with the theme: ok when dark, accent2 otherwise.
                Text(
                    "wa_logger",
                    color = if (t.isDark) t.ok else t.accent2,
                    style = WaType.base.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            Text(title, Modifier.padding(bottom = 8.dp), color = t.text, style = WaType.authTitle)
            // A null hint removes the muted line, but the 16dp spacer below still separates the
            // title from the content.
            if (hint != null) {
                MutedText(hint)
            }
            Spacer(Modifier.height(16.dp))
            // Puts 14dp between the caller's own composables, with no spacing after the last one.
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                content()
            }
        }
    }
}
