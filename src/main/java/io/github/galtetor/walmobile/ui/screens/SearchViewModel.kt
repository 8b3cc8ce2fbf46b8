package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.data.Session
import kotlinx.coroutines.launch

class SearchViewModel(val session: Session, seed: String) : ViewModel() {
    var query by mutableStateOf(seed)
    var result by mutableStateOf<SearchResponse?>(null)
    var error by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    /** Counts the searches run, so that only the newest one sets result, error and busy. */
    private var runs = 0

    init {
        // Run the search for the initial query right away when it is long enough.
        if (seed.trim().length >= 2) run()
    }

    fun run() {
        // Queries shorter than two characters after trimming are ignored, leaving result, error
        // and busy unchanged.
        val q = query.trim(); if (q.length < 2) return
        busy = true; error = null
        val run = ++runs
        viewModelScope.launch {
            runCatching { session.bridge.searchMessages(q) }
                // A search that a newer one overtook leaves result, error and busy to the newer.
                .also { if (run != runs) return@launch }
                .onSuccess { result = it }
                .onFailure { error = it.message ?: "Search failed." }
            // Reached after success and failure alike, because runCatching keeps any thrown error
            // inside the launch.
            busy = false
        }
    }
}
