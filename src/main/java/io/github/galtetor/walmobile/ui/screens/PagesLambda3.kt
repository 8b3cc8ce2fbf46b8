/*
 * Renders one of two screens, the search page or a message's action menu, chosen by classId, which
 * each constructor sets. Both constructors store their arguments in the same untyped fields, and
 * invoke casts them back to the types that constructor stored. So a field means something
 * different for each classId. SearchScreen builds the search variant and calls it at once. That
 * variant fills a LazyColumn with items from SearchPageList, while the menu variant passes
 * everything to MessageMenu.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.ui.components.MessageMenu
import io.github.galtetor.walmobile.ui.theme.LocalWaColors

class PagesLambda3 {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    /**
     * Holds the query string when classId is 0 and the Message when it is 1.
     */
    val target: Any
    val flag: Boolean
    val onAction: Function0<*>
    /**
     * Holds the error text, which may be null, when classId is 0, and the second menu callback
     * when it is 1.
     */
    val detail: Any?
    val onValue: Function1<*, *>
    /**
     * Holds the SearchResponse or null when classId is 0, and the third menu callback when it is
     * 1.
     */
    val payload: Any?
    val handler: Function<*>

    constructor(
        message: Message,
        flag: Boolean,
        onAction: Function0<*>,
        detail: Function0<*>,
        onValue: Function1<*, *>,
        payload: Function0<*>,
        handler: Function0<*>,
        changed: Int,
    ) {
        // Value 1 sends invoke to the else branch, which casts target to Message and detail,
        // payload and handler to Function0.
        classId = 1
        this.target = message
        this.flag = flag
        this.onAction = onAction
        this.detail = detail
        this.onValue = onValue
        this.payload = payload
        this.handler = handler
    }

    /**
     * The unchecked casts below hold only because each constructor stores exactly the types that
     * its branch reads back.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        // 0 is the search page; 1, or any other value, falls through to the menu.
        when (classId.toInt()) {
            0 -> {
                val query = target as String
                val response = payload as SearchResponse?
                val error = detail as String?
                val onOpenHit = handler as Function2<*, *, *>
                val colors = LocalWaColors.current
                // remember keeps one Formatter and one FocusRequester across recompositions, so
                // the effect below requests focus on the same requester the search box receives.
                val formatter = remember { Formatter() }
                val focusRequester = remember { FocusRequester() }
                // Keyed on Unit, the effect runs once when the page enters composition, not on
                // each recomposition.
                LaunchedEffect(Unit) {
                    // requestFocus throws while the box is not attached yet; the page then starts unfocused.
                    runCatching { focusRequester.requestFocus() }
                }
                // A card gives its chat and message; the route opens them by id.
                val open = onOpenHit as (String, String) -> Unit
                // Keyed on open, the wrapper is rebuilt only when the route callback changes; a
                // card for chat "c1" and message "m5" calls open("c1", "m5").
                val openHit = remember(open) { { chat: ChatRef, message: Message -> open(chat.id, message.id) } }
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = SearchPageList(response, query, onValue, onAction, focusRequester, flag, error, colors, openHit, formatter),
                )
            }
            else -> {
                val message = target as Message
                val secondAction = detail as Function0<*>
                val thirdAction = payload as Function0<*>
                val fourthAction = handler as Function0<*>
                // Each star-projected Function0 is wrapped in a lambda that calls it and drops its
                // result, so MessageMenu receives plain callbacks.
                MessageMenu(
                    message,
                    flag,
                    { onAction() },
                    { secondAction() },
                    onValue as (String) -> Unit,
                    { thirdAction() },
                    { fourthAction() },
                )
            }
        }
    }

    constructor(
        query: String,
        onQueryChange: Function1<*, *>,
        response: SearchResponse?,
        error: String?,
        busy: Boolean,
        onSearch: Function0<*>,
        onOpenHit: Function2<*, *, *>,
        changed: Int,
    ) {
        // Value 0 selects the search branch; here detail holds the error text and payload the
        // response, the reverse of their roles in the menu constructor.
        classId = 0
        this.target = query
        this.onValue = onQueryChange
        this.payload = response
        this.detail = error
        this.flag = busy
        this.onAction = onSearch
        this.handler = onOpenHit
    }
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
) = PagesLambda3(query, onQueryChange, response, error, busy, onSearch, onOpenHit, 0)()
