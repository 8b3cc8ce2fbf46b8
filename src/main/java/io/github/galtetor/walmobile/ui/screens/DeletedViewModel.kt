/*
 * Keeps a paged list of deleted feed items as Compose state, fetched through
 * session.graph.api.deletedFeed. Construction loads the first page, then reloads from scratch on
 * each deleted-message event or reload signal, while load(true) fetches the page before the stored
 * cursor.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.galtetor.walmobile.core.DeletedFeedItem
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.data.Session
import kotlinx.coroutines.launch

class DeletedViewModel(val session: Session) : ViewModel() {

    /**
     * Stays null until the first successful load, so the screen can tell "not loaded" from an
     * empty feed.
     */
    var items by mutableStateOf<List<DeletedFeedItem>?>(null); private set
    var next by mutableStateOf<String?>(null); private set
    var error by mutableStateOf<Any?>(null); private set
    var busy by mutableStateOf(false); private set

    init {
        load(append = false)
        // Reload when a message is reported deleted or when a sync runs.
        viewModelScope.launch {
            session.graph.events.flow.collect { call ->
                if (call is ServerEvent.MessageUpdate && call.reason == "deleted") load(false)
            }
        }
        viewModelScope.launch {
            session.graph.events.reloads.collect { load(false) }
        }
    }

    fun load(append: Boolean) {
        // Appending with no cursor returns at once, which ends paging; a fresh load passes null to
        // fetch the newest page.
        val before = if (append) next ?: return else null
        busy = true
        viewModelScope.launch {
            try {
                val page = session.graph.api.deletedFeed(before = before)
                // distinctBy keeps the first item per message id, so a shown item beats its
                // duplicate in the new page.
                items = (if (append) (items.orEmpty() + page.items) else page.items)
                    .distinctBy { it.message.id }
                next = page.nextBefore
                error = null
            } catch (t: Exception) {
                // On failure, items and next keep their previous values.
                error = session.fail(this@DeletedViewModel::class.java.simpleName, t)
            } finally { busy = false }
        }
    }
}
