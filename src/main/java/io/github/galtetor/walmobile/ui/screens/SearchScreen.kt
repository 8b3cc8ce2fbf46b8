package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** The search page's title row. */
val searchHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PageHeader(WaIcons.search, "Search", "All logged messages; case and accents are ignored.", Modifier.widthIn(max = 900.dp).fillMaxWidth())
}

/**
 * Search over all logged messages: the box with its button, the error of the last search (null
 * when there is none), then a count and one card per message found. A card opens its chat at the
 * message through [onOpenHit] (chat id, message id).
 */
@Composable
fun SearchScreen(
    query: String,
    onQueryChange: (String) -> Unit,
    response: SearchResponse?,
    error: String?,
    busy: Boolean,
    onSearch: () -> Unit,
    onOpenHit: (String, String) -> Unit,
) {
    val colors = LocalWaColors.current
    val formatter = remember { Formatter() }
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus throws while the box is not attached yet; the page then starts unfocused.
        runCatching { focusRequester.requestFocus() }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Items go in a fixed order: header, search bar, error note, then summary and hits only
        // when a response exists.
        item(content = searchHeaderItem)

        val searchBar = searchBoxItem(query, onQueryChange, onSearch, focusRequester, busy)
        item(content = searchBar)

        // The error item is added on every pass, whether or not a response is present.
        item { ErrorNote(error, Modifier.widthIn(max = 900.dp).fillMaxWidth()) }

        if (response != null) {
            // Keeps the first hit for each message id, so ids [5, 7, 5] yield two items.
            val items: List<SearchHit> =
                response.hits
                .distinctBy { message -> message.message.id }

            item {
                val summary = when (items.size) {
                    0 -> "No messages found."
                    1 -> "1 message found."
                    else -> "${items.size} messages found."
                }
                MutedText(summary, Modifier.widthIn(max = 900.dp).fillMaxWidth(), style = WaType.small)
            }
            searchHitCards(items, colors, formatter) { chat, message -> onOpenHit(chat.id, message.id) }
        }
    }
}
