package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.userMessage
import io.github.galtetor.walmobile.data.Session
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatListViewModel(private val session: Session) : ViewModel() {
    var query by mutableStateOf("")
    var filter by mutableStateOf(ChatFilter.All)

    /**
     * Null until the first successful load, as distinct from an empty result.
     */
    var chats by mutableStateOf<List<ChatSummary>?>(null)
        private set

    /**
     * Non-null when the visible list came from cache because the live fetch failed.
     * With [chats] still null, it is the first load's error.
     */
    var error by mutableStateOf<String?>(null)
        private set

    private var debounce: Job? = null

    init {
        load()
        // New messages, chat updates and deletions trigger a reload, debounced so a burst of
        // events causes a single fetch. Every emission on runningSyncCalls reloads right away.
        viewModelScope.launch {
            session.graph.events.flow.collect { event ->
                val relevant =
                    event is ServerEvent.NewMessage ||
                        event is ServerEvent.ChatUpdate ||
                        (event is ServerEvent.MessageUpdate && event.reason == "deleted")
                if (!relevant) return@collect
                // Cancelling the pending job restarts the 600 ms wait: events at 0, 300 and 500 ms
                // yield one load at about 1100 ms.
                debounce?.cancel()
                debounce = viewModelScope.launch {
                    delay(600)
                    load()
                }
            }
        }
        viewModelScope.launch {
            session.graph.events.reloads.collect { load() }
        }
    }

    fun load() {
        // Each call launches its own coroutine. Overlapping loads are not serialized, so the last
        // to finish wins.
        viewModelScope.launch {
            try {
                val fetched = session.chats()
                var enriched = session.enrichChatsWithLabels(fetched)
                // Floor each chat's archive state at what this device performed locally — a live
                // `false` can be the archived → active ricochet tail of a move made here.
                val locallyArchived = session.locallyArchivedJids()
                if (locallyArchived.isNotEmpty()) {
                    enriched = enriched.map {
                        // This only raises false to true; a live true is never cleared.
                        if (it.archived || it.id !in locallyArchived) it
                        else it.copy(archived = true)
                    }
                }
                chats = enriched
                error = null
            } catch (e: Exception) {
                // A failed first load shows its error where the list would be.
                if (chats == null) { error = e.userMessage(); return@launch }
                // Never overwrite a good cached list with an empty error state.
                chats?.takeIf { it.isNotEmpty() } ?: return@launch
                // Reached only when a non-empty list is showing.
                error = "cache"
            }
        }
    }
}
