package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.material3.`SliderDefaults$$ExternalSyntheticLambda3`
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.`AndroidPopup_androidKt$SimpleStack$1$1$3`
import androidx.emoji2.text.EmojiProcessor
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.ui.theme.WaColors
import kotlin.time.`InstantKt$$ExternalSyntheticLambda0`

class PagesLambda2(
    val response: SearchResponse?,
    val query: String,
    val onQueryChange: Function1<*, *>,
    val onSearch: Function0<*>,
    val focusRequester: FocusRequester,
    val busy: Boolean,
    val error: String,
    val colors: WaColors,
    val onOpenHit: Function2<*, *, *>,
    val formatter: Formatter,
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(content: LazyListIntervalContent) {
        // Items go in a fixed order: header, search bar, error note, then summary and hits only
        // when a response exists.
        LazyListIntervalContent.`item$default`(content, null, PagesKt.`lambda$745935527`, 3)

        val searchBar = PagesLambda7(query, onQueryChange, onSearch, focusRequester, busy)
        LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(-1908518704, true, searchBar), 3)

        // The error item is added on every pass, whether or not a response is present.
        val errorItem = `SliderDefaults$$ExternalSyntheticLambda3`(error, 8.toByte())
        LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(1959178863, true, errorItem), 3)

        if (response != null) {
            val summary = `SliderDefaults$$ExternalSyntheticLambda3`(response, 9.toByte())
            LazyListIntervalContent.`item$default`(content, null, ComposableLambdaImpl(-1764286164, true, summary), 3)

            // Keeps the first hit for each message id, so ids [5, 7, 5] yield two items.
            val items: List<SearchHit> =
                response.hits
                .distinctBy { message -> message.message.id }

            val keyOf = `InstantKt$$ExternalSyntheticLambda0`(13.toByte())
            // Count, keys, content types and item content all read this same deduplicated list, so
            // index i means the same hit in each.
            val count = items.size
            val key = `Latch$await$2$2`(keyOf, items, 10.toByte())
            val contentType = `AndroidPopup_androidKt$SimpleStack$1$1$3`(items, 3.toByte())
            val itemContent = PagesSearchScreenItems4(items, colors, onOpenHit, formatter, 0.toByte())
            val impl = ComposableLambdaImpl(802480018, true, itemContent)
            content.intervals.addInterval(count, EmojiProcessor(key, contentType, impl, 2.toByte()))
        }
    }
}
