/*
 * Downloads message media in the background through a two-lane queue. enqueue drops duplicate ids
 * and puts each new id in the live or the history lane, and pump starts up to two IO coroutines,
 * always taking from the live lane first. Each worker reads the message row, checks free disk
 * space, asks the downloader to prepare the media, streams it slice by slice into a file handle,
 * and then either records the result or schedules a delayed re-enqueue. All queue state is shared
 * under one lock. The queue starts paused, so nothing runs until resume is called.
 */
package io.github.galtetor.walmobile.engine

import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.security.Vault
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.SettingsStore
import io.github.galtetor.walmobile.store.values

import java.util.HashSet

import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bounded media download queue.
 *
 * Two priority lanes (live ahead of history) drained by up to 2 workers. Failed downloads
 * are retried with backoff until the attempt limit is reached.
 */
class MediaQueue(
    private val repo: Repo,
    private val vault: Vault,
    private val settings: SettingsStore,
    private val events: EventBus,
    private val files: FileStore,
    private val downloader: Downloader,
    private val scope: CoroutineScope,
) {
    /**
     * Both lanes and queued change only under lock. queued holds exactly the ids waiting in a
     * lane, so an id that is already running can be enqueued again.
     */
    private val high = ArrayDeque<String>()
    private val low = ArrayDeque<String>()
    private val queued = HashSet<String>()
    /**
     * Counts launched workers. It is decremented in the worker's finally block, so a failed
     * download still frees its slot.
     */
    private var running = 0
    private var paused = true
    /**
     * Holds pending retry jobs, and each job removes itself before it re-enqueues its id.
     */
    private val timers = HashSet<Job>()
    private val lock = Any()

    /**
     * Called outside the lock after each new enqueue and after each worker ends. Duplicate
     * enqueues do not call it.
     */
    @Volatile
    var onSizeChanged: (() -> Unit)? = null

    /** Lets downloads run (the page is ready) and starts what is queued. */
    fun resume() {
        synchronized(lock) { paused = false }
        pump()
    }

    /** Stops starting downloads (the page is gone); running ones finish or fail on their own. */
    fun pause() {
        synchronized(lock) { paused = true }
    }

    fun enqueue(id: String, priority: Priority) {
        synchronized(lock) {
            // A duplicate id returns here, so neither the callback nor pump runs.
            if (!queued.add(id)) return
            (if (priority == Priority.Live) high else low).addLast(id)
        }
        onSizeChanged?.invoke()
        pump()
    }

    fun pump() {
        // Starts workers until the queue is paused, both slots are busy or both lanes are empty.
        // Each return inside the lock block exits the whole method.
        while (true) {
            val id = synchronized(lock) {
                if (paused || running >= CONCURRENCY) return
                val next = if (high.isNotEmpty()) high.removeFirst()
                else if (low.isNotEmpty()) low.removeFirst() else return
                queued.remove(next)
                running++
                next
            }
            scope.launch(Dispatchers.IO) {
                // The finally block frees the slot and pumps again, so the next queued id starts
                // whether process returns normally, returns early or throws.
                try { process(id) } finally {
                    synchronized(lock) { running-- }
                    onSizeChanged?.invoke()
                    pump()
                }
            }
        }
    }

    private suspend fun process(id: String) {
        val row = repo.getMessage(id) ?: return
        // Only pending rows are downloaded. A message that was resolved or deleted after it was
        // enqueued is dropped without a retry.
        if (row.mediaStatus != "pending") return

        val minFree = 1024L * 1024L * 1024L
        // If usable space cannot be read, it counts as unlimited. The check keeps 1 GiB spare: for
        // a 200 MB item with 1.1 GiB free, 1.1 is less than 1.2 GiB, so the id retries after the
        // longest backoff of 10 minutes and no attempt is counted.
        val free = runCatching { files.root.usableSpace }.getOrDefault(Long.MAX_VALUE)
        if (free < (row.mediaSize ?: 0L) + minFree) { retryLater(4, id); return }

        // This is the attempt number for this run. It is saved to the row only by finish or just
        // before a retry.
        val attempts = row.mediaAttempts + 1

        // Writes a final state together with the attempt count and a timestamp, then emits a media
        // update for the chat.
        fun finish(vararg extra: Pair<String, Any?>) {
            repo.updateMessage(id, values(*extra, "media_attempts" to attempts, "updated_at" to System.currentTimeMillis()))
            events.emit(ServerEvent.MessageUpdate(row.chatId, id, "media"))
        }

        try {
            when (val out = download(id)) {
                is Outcome.Ok -> {
                    // The row is read again after the download. If the message was deleted or
                    // already got media in the meantime, the just-stored media row and its file
                    // are removed and nothing is written.
                    val cur = repo.getMessage(id)
                    if (cur == null || cur.mediaId != null) {
                        repo.getMedia(out.mediaId)?.let {
                            repo.exec("DELETE FROM media WHERE id = ?", *arrayOf(it.id))
                            runCatching { files.file(it.path).delete() }
                        }
                        return
                    }
                    finish("media_id" to out.mediaId, "media_status" to "downloaded", "media_size" to out.size)
                }
                is Outcome.Status -> when {
                    out.status == "too_large" -> finish("media_status" to "too_large")
                    out.status == "view_once" -> finish("media_status" to "view_once", "is_view_once" to true)
                    out.status == "unavailable" && attempts >= 2 -> finish("media_status" to "unavailable")
                    attempts >= 4 -> finish("media_status" to if (out.status == "unavailable") "unavailable" else "failed")
                    else -> { repo.updateMessage(id, values("media_attempts" to attempts)); retryLater(attempts, id) }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends. Any other error counts as a
            // retriable attempt and becomes failed on the fourth.
            if (e is CancellationException) throw e
            if (attempts >= 4) finish("media_status" to "failed")
            else { repo.updateMessage(id, values("media_attempts" to attempts)); retryLater(attempts, id) }
        }
    }

    private suspend fun download(id: String): Outcome {
        // Without a vault writer the download reports retry, which goes through the normal attempt
        // and backoff path.
        val writer = vault.writer ?: return Outcome.Status("retry")
        // Bounded wait for the downloader to prepare the media.
        val prepared = withTimeoutOrNull(180_000L) { downloader.prepare(id, settings.get().mediaMaxMb * 1024L * 1024L) }
            ?: return Outcome.Status("retry")
        // A prepare timeout has already become retry. The byte limit is mediaMaxMb times
        // 1,048,576, so 16 gives 16,777,216. A Prep.Status is passed on unchanged as the outcome.
        val ok = when (prepared) {
            is Prep.Status -> return Outcome.Status(prepared.status)
            is Prep.Ok -> prepared
        }
        val handle = files.begin(writer)
        var written = 0L
        try {
            try {
                // Each slice is requested from the current offset, so written is both the progress
                // and the next start. An empty slice throws, because the loop would otherwise
                // never advance.
                while (written < ok.size) {
                    // Per-slice timeout; null means the slice did not arrive in time.
                    val b = withTimeoutOrNull(60_000L) { downloader.slice(ok, written) }
                        ?: throw IllegalStateException("media slice unavailable")
                    if (b.isEmpty()) throw IllegalStateException("empty media slice")
                    handle.out.write(b, b.size)
                    written += b.size
                }
                // finish returns the stored media id and the size, in that order.
                val pair = files.finish(handle, writer, "message", ok.mime, ok.filename)
                return Outcome.Ok(pair.first, pair.second)
            } catch (e: Exception) {
                handle.out.abort() // no partial file left behind
                throw e
            }
        } finally {
            // Always release the token; a failed release must not mask the outcome.
            try { downloader.release(ok.token) } catch (e: Throwable) { }
        }
    }

    private fun retryLater(attempts: Int, id: String) {
        // The backoff index is attempts minus one, clamped to the last entry: 1 gives 5 s, and 4
        // or more gives 600 s.
        val delayMs = BACKOFF_MS[minOf(attempts - 1, BACKOFF_MS.size - 1)]
        synchronized(lock) {
            // The Job and its registration are set under the same lock so the timer's own
            // removal is strictly ordered after, and can always remove it.
            var job: Job? = null
            job = scope.launch {
                delay(delayMs)
                synchronized(lock) { timers.remove(job) }
                // Retries always go to the history lane, behind any live items.
                enqueue(id, Priority.History)
            }
            timers.add(job)
        }
    }

    /**
     * Ok carries the stored media id and byte size, and Status carries a named state from prepare
     * or a retry signal.
     */
    sealed interface Outcome { data class Ok(val mediaId: Long, val size: Long) : Outcome; data class Status(val status: String) : Outcome }

    companion object {
        /**
         * At most this many workers run at once. BACKOFF_MS lists the retry delays in
         * milliseconds, by attempt.
         */
        private const val CONCURRENCY = 2
        private val BACKOFF_MS = longArrayOf(5_000L, 30_000L, 120_000L, 600_000L)
    }
}
