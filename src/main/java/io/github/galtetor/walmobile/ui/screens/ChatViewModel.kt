/*
 * Holds the state of one open chat as Compose state and loads it through the session's API in
 * pages of 50. Construction reads the chat summary, starts the first load (around a focus message
 * or at the newest), may mark the chat read, and subscribes to server events and reloads that
 * re-read the newest messages. Loads set the messages, the before and after cursors, and a scroll
 * request that the pane carries out and clears. Jumps, the in-chat search and message actions go
 * through the same fields, and failures land in error or searchError by way of session.fail.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.QuotedMessage
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.store.MessagePage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One open chat: its messages in pages (older on demand, newer after a jump), a jump to a quoted
 * or searched message, the search inside the chat, and the reply, edit and menu targets of the
 * pane. [focus] opens the chat at that message instead of at its newest one.
 */
class ChatViewModel(val session: Session, val chatId: String, focus: String?) : ViewModel() {
    /** The chat as the list shows it (name, kind, avatar); null until read. */
    var chat by mutableStateOf<ChatSummary?>(null)
        private set

    /** The loaded messages, oldest first; null until the first page came. */
    var messages by mutableStateOf<List<Message>?>(null)
        private set

    /** The cursor of older messages, null when the oldest one is loaded. */
    var before by mutableStateOf<String?>(null)
        private set

    /** The cursor of newer messages, null when the newest one is loaded. */
    var after by mutableStateOf<String?>(null)
        private set

    /**
     * Each flag blocks a second load at its end while one runs, and makes the pane draw a spinner
     * row there.
     */
    var loadingOlder by mutableStateOf(false)
        private set
    var loadingNewer by mutableStateOf(false)
        private set
    /**
     * Set from session.fail when a load, refresh or action fails; a later success clears it.
     */
    var error by mutableStateOf<String?>(null)

    /** Where the list should move next; the pane clears it once done. */
    var scroll by mutableStateOf<ChatScroll?>(null)

    /** The message a jump landed on, marked until another jump. */
    var highlight by mutableStateOf(focus)
        private set

    /**
     * The pane writes both fields. The query is kept when the search closes and reopens.
     */
    var searchOpen by mutableStateOf(false)
    var searchQuery by mutableStateOf("")
    var searchHits by mutableStateOf<List<SearchHit>?>(null)
        private set
    var searching by mutableStateOf(false)
        private set
    var searchError by mutableStateOf<String?>(null)
        private set
    /** Counts the searches run, so that only the newest one sets the hits, the error and the spinner. */
    private var searchRuns = 0

    /** The message the composer replies to or edits, and the one whose menu is open. */
    var replyTo by mutableStateOf<Message?>(null)
    var editing by mutableStateOf<Message?>(null)
    var menuFor by mutableStateOf<Message?>(null)

    /**
     * The pending delayed refresh; each matching event cancels it and starts another.
     */
    private var refreshJob: Job? = null

    init {
        viewModelScope.launch {
            // A failed read leaves chat null, so the header falls back to the id.
            chat = runCatching { session.chats().firstOrNull { it.id == chatId } }.getOrNull()
        }
        // With a focus message, the first window opens around it and highlight is already set.
        if (focus != null) loadAround(focus) else loadLatest()
        // With read receipts on, opening the chat has the page mark it read.
        viewModelScope.launch {
            // The setting is read on the IO dispatcher. runCatching swallows any failure in the
            // read or in markRead, so opening the chat never fails because of it.
            runCatching { if (withContext(Dispatchers.IO) { session.graph.settings.get().readReceipts }) session.graph.sender.markRead(chatId) }
        }
        // Events of this chat re-read the newest messages, a burst of them once.
        viewModelScope.launch {
            session.graph.events.flow.collect { event ->
                val mine = when (event) {
                    is ServerEvent.NewMessage -> event.chatId == chatId
                    is ServerEvent.MessageUpdate -> event.chatId == chatId
                    is ServerEvent.ChatUpdate -> event.chatId == chatId
                    else -> false
                }
                if (!mine) return@collect
                // This debounces events. Events at 0, 100 and 200 ms each cancel the wait before
                // them, so one refresh runs at about 500 ms.
                refreshJob?.cancel()
                refreshJob = viewModelScope.launch {
                    delay(300)
                    refresh()
                }
            }
        }
        viewModelScope.launch {
            // Reloads refresh at once, without the delay.
            session.graph.events.reloads.collect { refresh() }
        }
    }

    /**
     * Callers pass only one cursor or anchor per call, and the limit defaults to PAGE.
     */
    private suspend fun page(before: String? = null, after: String? = null, around: String? = null, limit: Int = PAGE): MessagePage =
        session.graph.api.fetchMessages(chatId, before = before, after = after, around = around, limit = limit)

    /** Loads the newest page and moves to the bottom. */
    fun loadLatest() {
        viewModelScope.launch {
            try {
                // Replaces the whole window and both cursors, so this also leaves a window opened
                // by a jump.
                val p = page()
                messages = p.items
                before = p.nextBefore
                after = p.nextAfter
                error = null
                scroll = ChatScroll.Bottom
            } catch (e: Exception) {
                // On failure the previous messages and cursors are left unchanged.
                error = session.fail(this@ChatViewModel::class.java.simpleName, e)
            }
        }
    }

    private fun loadAround(messageId: String) {
        viewModelScope.launch {
            try {
                val p = page(around = messageId)
                messages = p.items
                before = p.nextBefore
                after = p.nextAfter
                error = null
                // The highlight and a non-smooth scroll are set together with the new window, so
                // the pane snaps to the message.
                highlight = messageId
                scroll = ChatScroll.To(messageId, smooth = false)
            } catch (e: Exception) {
                error = session.fail(this@ChatViewModel::class.java.simpleName, e)
            }
        }
    }

    /** Prepends the page before the oldest loaded message. */
    fun loadOlder() {
        // No cursor means the oldest message is loaded and there is nothing to fetch. A load in
        // flight blocks a second one.
        val cursor = before ?: return
        if (loadingOlder) return
        loadingOlder = true
        viewModelScope.launch {
            try {
                val p = page(before = cursor)
                // distinctBy keeps the first copy of each id, so where pages overlap the freshly
                // fetched copy wins.
                messages = (p.items + messages.orEmpty()).distinctBy { it.id }
                before = p.nextBefore
            } catch (e: Exception) {
                error = session.fail(this@ChatViewModel::class.java.simpleName, e)
            } finally {
                // Reset in finally, so a failure cannot leave the flag set and block later loads.
                loadingOlder = false
            }
        }
    }

    /** Appends the page after the newest loaded message (only after a jump left newer ones out). */
    fun loadNewer() {
        val cursor = after ?: return
        if (loadingNewer) return
        loadingNewer = true
        viewModelScope.launch {
            try {
                val p = page(after = cursor)
                // Here the loaded copy comes first, so where pages overlap it wins over the
                // fetched one.
                messages = (messages.orEmpty() + p.items).distinctBy { it.id }
                after = p.nextAfter
            } catch (e: Exception) {
                error = session.fail(this@ChatViewModel::class.java.simpleName, e)
            } finally {
                loadingNewer = false
            }
        }
    }

    /**
     * Re-reads the newest messages when they are the ones shown, as many as are loaded, so new,
     * edited and deleted messages show. A window opened at an older message waits for its newer
     * pages to be loaded instead.
     */
    private suspend fun refresh() {
        // While newer pages are unloaded, the newest page would not join the window, so no refresh
        // runs.
        if (after != null) return
        try {
            val old = messages.orEmpty()
            // Asks for one page more than is loaded: 50 loaded gives a limit of 100, and none
            // loaded gives 50.
            val p = page(limit = maxOf(PAGE, old.size + PAGE))
            // Keep the loaded range: drop what lies before the oldest message already shown.
            val first = old.firstOrNull()?.id
            // Example: 50 loaded, 2 new messages arrived, limit 100. The oldest loaded message
            // sits at index 48, and dropping 48 keeps 52 messages that start where the window
            // started. An index of -1 (not found) or 0 keeps the whole page.
            val start = if (first == null) -1 else p.items.indexOfFirst { it.id == first }
            messages = if (start > 0) p.items.drop(start) else p.items
            // Only when the window starts where the page starts does the page's cursor describe
            // it. After a drop, the old before cursor still points below the same oldest message.
            if (start <= 0) before = p.nextBefore
            error = null
            // A changed newest message asks the pane to follow; an edit or delete alone keeps the
            // position.
            if (p.items.lastOrNull()?.id != old.lastOrNull()?.id) scroll = ChatScroll.Appended
        } catch (e: Exception) {
            error = session.fail(this::class.java.simpleName, e)
        }
    }

    /** Moves to message [messageId], loading the messages around it when they are not loaded. */
    fun jumpTo(messageId: String) {
        // The highlight moves even when the message must first be fetched, and it stays set if
        // that fetch fails.
        highlight = messageId
        if (messages.orEmpty().any { it.id == messageId }) scroll = ChatScroll.To(messageId, smooth = true)
        else loadAround(messageId)
    }

    /** Moves to a search hit and closes the search. */
    fun jumpTo(hit: SearchHit) {
        searchOpen = false
        // Closing the search first brings the message list back, so it can act on the scroll
        // request.
        jumpTo(hit.message.id)
    }

    /** Moves to the message [quote] quotes, when its id is known. */
    fun jumpTo(quote: QuotedMessage) {
        // A quote without an id does nothing.
        quote.id?.let { jumpTo(it) }
    }

    /** Moves to the newest message, loading it when a jump left it out. */
    fun toBottom() {
        // With after set the newest messages are not loaded, so the latest page replaces the
        // window; otherwise the list only scrolls.
        if (after != null) loadLatest() else scroll = ChatScroll.Bottom
    }

    /** Searches this chat's messages for [searchQuery]; under two characters nothing runs. */
    fun runSearch() {
        val q = searchQuery.trim()
        // A query shorter than two characters after trimming, such as " a ", returns without
        // touching the hits, the error or the spinner.
        if (q.length < 2) return
        searching = true
        searchError = null
        // Example: run 1 is still in flight when run 2 starts. Run 1's hits or error are then
        // dropped, and it does not clear the spinner that run 2 set.
        val run = ++searchRuns
        viewModelScope.launch {
            try {
                val hits = session.graph.api.search(q, chatId).hits
                // Earlier hits stay on screen until the newest run finishes.
                if (run == searchRuns) searchHits = hits
            } catch (e: Exception) {
                val message = session.fail(this@ChatViewModel::class.java.simpleName, e)
                if (run == searchRuns) searchError = message
            } finally {
                if (run == searchRuns) searching = false
            }
        }
    }

    /** Runs an action on a message through the page; a failure shows as the chat's error. */
    suspend fun act(task: suspend () -> Unit) {
        try {
            task()
            // A success clears any earlier error.
            error = null
        } catch (e: Exception) {
            error = session.fail(this::class.java.simpleName, e)
        }
    }

    private companion object {
        /**
         * Messages per page, and the extra count a refresh asks for beyond those loaded.
         */
        const val PAGE = 50
    }
}
