/*
 * Fills the search page's lazy list from a search result and the state of the search box.
 * SearchPageList holds the query, callbacks, busy flag and error as plain values. When invoked on
 * a LazyListScope, it adds the header, box and error note and, once a response exists, a count and
 * the hit cards. Its callbacks are stored with star-projected function types and cast back to
 * their concrete shapes just before use.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType

/** The search page's title row. */
val searchHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PageHeader(WaIcons.search, "Search", "All logged messages; case and accents are ignored.", Modifier.widthIn(max = 900.dp).fillMaxWidth())
}

/**
 * The search page's list: title, search box, the error of the last search ([error] is null when
 * there is none), then a count and one card per message found.
 */
class SearchPageList(
    val response: SearchResponse?,
    val query: String,
    val onQueryChange: Function1<*, *>,
    val onSearch: Function0<*>,
    val focusRequester: FocusRequester,
    val busy: Boolean,
    val error: String?,
    val colors: WaColors,
    val onOpenHit: Function2<*, *, *>,
    val formatter: Formatter,
) : Function1<LazyListScope, Unit> {
    /**
     * The casts below cannot be checked at run time because function types erase their generics,
     * so callers must pass functions of exactly these shapes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(content: LazyListScope) {
        // Items go in a fixed order: header, search bar, error note, then summary and hits only
        // when a response exists.
        content.item(content = searchHeaderItem)

        // onSearch is wrapped so the search box gets a function returning Unit whatever onSearch
        // returns.
        val searchBar = searchBoxItem(query, onQueryChange as (String) -> Unit, { onSearch() }, focusRequester, busy)
        content.item(content = searchBar)

        // The error item is added on every pass, whether or not a response is present.
        val errorItem: @Composable LazyItemScope.() -> Unit = { ErrorNote(error, Modifier.widthIn(max = 900.dp).fillMaxWidth()) }
        content.item(content = errorItem)

        // Without a response only the three fixed items appear, with no count.
        if (response != null) {
            // Keeps the first hit for each message id, so ids [5, 7, 5] yield two items.
            val items: List<SearchHit> =
                response.hits
                .distinctBy { message -> message.message.id }

            // Count, keys, content types and item content all read this same deduplicated list, so
            // index i means the same hit in each.
            val count = items.size
            val summary: @Composable LazyItemScope.() -> Unit = {
                val text = when (count) {
                    0 -> "No messages found."
                    1 -> "1 message found."
                    else -> "$count messages found."
                }
                MutedText(text, Modifier.widthIn(max = 900.dp).fillMaxWidth(), style = WaType.small)
            }
            content.item(content = summary)
            // The hit cards follow the count and are given the same deduplicated list, so their
            // number matches the summary.
            content.searchHitCards(items, colors, formatter, onOpenHit as (ChatRef, Message) -> Unit)
        }
    }
}
