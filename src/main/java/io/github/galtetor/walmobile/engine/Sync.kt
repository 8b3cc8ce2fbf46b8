package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.SyncProgress
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.SettingsStore
import java.util.concurrent.CancellationException

/**
 * Startup history sync and reconciliation. Chat and message writes go through [Ingest].
 */
class Sync(
    private val repo: Repo,
    private val settings: SettingsStore,
    private val ingest: Ingest,
    private val api: WaEngineIngest,
    private val onProgress: (SyncProgress?) -> Unit,
    /** Runs ingest writes one at a time. */
    private val serial: WaEngineSyncWork,
) {
    @Volatile
    private var running = false

    suspend fun initial() {
        historyPass()
        if (repo.getState("initial_sync_done") == null) {
            repo.setState("initial_sync_done", System.currentTimeMillis().toString())
        }
    }

    /**
     * Pull the last `historyPerChat` messages of every chat (status@broadcast only when status
     * logging is on), storing each chat's info first.
     */
    suspend fun historyPass() {
        // The flag is shared with reconcile, so while either pass runs, a call to either one
        // returns at once without doing anything.
        if (running) return
        running = true
        try {
            val chats = api.listChats().sortedWith(Gaps.chatPriority)
            val depth = settings.get().historyPerChat
            onProgress(SyncProgress("history", 0, chats.size))
            var done = 0
            for (chat in chats) {
                if (chat.id == "status@broadcast" && !settings.get().logStatus) {
                    // A skipped status chat still counts toward the total, so the final done count
                    // reaches chats.size.
                    done++
                    continue
                }
                // Chat info is stored independent of the message fetch below, so a failed
                // fetch can't prevent the chat from being known at all.
                serial { ingest.upsertChatInfo(chat) }
                if (depth <= 0) { // chat info only
                    done++
                    onProgress(SyncProgress("history", done, chats.size))
                    continue
                }
                // A chat whose fetch fails is skipped; the others still sync.
                try {
                    val msgs = api.fetchMessages(chat.id, depth)
                    serial { for (m in msgs) ingest.message(m, Source.History) }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops. Any other failure
                    // only skips this chat.
                    if (e is CancellationException) throw e
                }
                done++
                onProgress(SyncProgress("history", done, chats.size))
            }
        } finally {
            // The flag is cleared and null progress is sent even on failure or cancellation, so
            // later passes can still start.
            running = false
            onProgress(null)
        }
    }

    /**
     * Re-fetch the latest live messages of chats that are new, newer than their stored last
     * timestamp, or among the first 20 listed. One chat failing doesn't abort the rest.
     */
    suspend fun reconcile() {
        if (running) return
        running = true
        try {
            val chats = api.listChats().sortedWith(Gaps.chatPriority)
            val logStatus = settings.get().logStatus
            val toRecon = mutableListOf<ChatLite>()
            for ((i, c) in chats.withIndex()) {
                if (c.id == "status@broadcast" && !logStatus) continue
                val existing = repo.getChat(c.id)
                // Unknown or removed chats get their info stored again.
                if (existing == null || existing.removedAt != null) serial { ingest.upsertChatInfo(c) }
                // A chat with no stored row is always re-fetched, whatever its position.
                if (existing == null) { toRecon.add(c); continue }
                // A missing timestamp counts as 0. For example, a null chat timestamp against a
                // stored lastTs of 5 is not touched.
                val touched = (c.timestamp ?: 0L) > (existing.lastTs ?: 0L)
                if (touched || i < 20) toRecon.add(c)
            }
            // The total is the number of selected chats, not every chat.
            onProgress(SyncProgress("reconcile", 0, toRecon.size))
            var done = 0
            for (c in toRecon) {
                try {
                    val msgs = api.fetchMessages(c.id, 40)
                    serial { for (m in msgs) ingest.message(m, Source.Live) }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine still stops. Any other failure
                    // only skips this chat.
                    if (e is CancellationException) throw e
                }
                done++
                onProgress(SyncProgress("reconcile", done, toRecon.size))
            }
        } finally {
            running = false
            onProgress(null)
        }
    }
}
