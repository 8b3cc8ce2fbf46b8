/*
 * Draws the Search button beside a chat's search box as a callable object. The constructor stores
 * the query, the search callback and the busy flag, and invoke, called during composition, turns
 * them into a primary WaButton. The button is enabled only for a long enough query and shows
 * loading while a search runs.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.WaButton

/**
 * The search button at the end of a chat's search box; [loading] shows it busy.
 */
class ChatSearchButton {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    /**
     * Holds the query as Any; invoke casts it back to String.
     */
    val captured: Any
    /**
     * The search callback; invoke casts it to Function0 and calls it on click.
     */
    val action: Function<*>
    val loading: Boolean

    @Composable
    operator fun invoke() {
        // The only constructor sets classId to 0, so this branch always runs, and any other value
        // would draw nothing.
        when (classId.toInt()) {
            0 -> {
                val query = captured as String
                val onSearch = action as Function0<*>
                // The query needs at least two characters after trimming: " a " leaves one and
                // disables the button, while "ab" enables it.
                val enabled = query.trim().length >= 2
                WaButton(
                    "Search",
                    { onSearch() },
                    Modifier.padding(end = 4.dp),
                    BtnStyle.Primary,
                    enabled,
                    true,
                    false,
                    loading,
                    null,
                )
            }
        }
    }

    /**
     * The values are captured once at construction, so a new object is needed to show a new query
     * or busy state.
     */
    constructor(query: String, onSearch: Function0<*>, loading: Boolean) {
        classId = 0
        captured = query
        action = onSearch
        this.loading = loading
    }
}
