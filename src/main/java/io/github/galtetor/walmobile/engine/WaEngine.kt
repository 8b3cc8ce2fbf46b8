package io.github.galtetor.walmobile.engine

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.MainThread
import androidx.webkit.WebViewCompat
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.WaJson
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.core.num
import io.github.galtetor.walmobile.security.Vault
import io.github.galtetor.walmobile.store.Repo
import io.github.galtetor.walmobile.store.SettingsStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * Runs WhatsApp Web in a WebView with the page script (assets/[SCRIPT_ASSET]) and logs what the
 * page reports. The page is rebuilt by [create]; each build is a new [generation], each document
 * the page loads (its hello) a new [PageBridge.page].
 */
class WaEngine(
    val context: Context,
    val repo: Repo,
    val vault: Vault,
    val settings: SettingsStore,
    val events: EventBus,
    appScope: CoroutineScope,
    /** Reports a failure that is logged but not shown (tag, error). */
    private val nonFatal: (String, Throwable) -> Unit,
) {
    /** The app's scope on the main thread: the WebView and its callbacks live there. */
    val scope: CoroutineScope = CoroutineScope(appScope.coroutineContext + Dispatchers.Main)

    internal val _status = MutableStateFlow(WaStatus(WaState.Idle, null))
    val status: StateFlow<WaStatus> = _status.asStateFlow()

    /** True while the WA Web tab shows the page; the engine then leaves it alone. */
    internal val _borrowed = MutableStateFlow(false)
    val borrowed: StateFlow<Boolean> = _borrowed.asStateFlow()

    /** States in which the account counts as linked. */
    val linkedStates = setOf(WaState.Syncing, WaState.Ready)

    private val handler = WaEngineBridgeHandler(this)
    internal val bridge = PageBridge(scope) { page, m ->
        // runCatching keeps one failing frame from ending the loop for later frames.
        runCatching { handler.handle(page, m) }
    }

    /** Ingest writes and page events, run one at a time in arrival order. */
    internal val work = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    val ingestApi = WaEngineIngest(this)
    internal val syncWork = WaEngineSyncWork(this)
    val files = FileStore(File(context.filesDir, "media"), repo)
    val media = MediaQueue(repo, vault, settings, events, files, Downloader(ingestApi), scope)
    internal val ingest = Ingest(repo, vault, events, ingestApi, settings)
    internal val sync = Sync(repo, settings, ingest, ingestApi, { events.tryEmit(ServerEvent.SyncProgressChanged(it)) }, syncWork)

    /** The current WebView, null before the first build and after its renderer died. */
    @Volatile var web: WebView? = null
    @Volatile var generation = 0
    /** Page number ([PageBridge.page]) whose ready ran last; timers of other pages stop. */
    @Volatile var readyPage = 0
    /** Page number on which WhatsApp itself (QR or chats) was last seen. */
    @Volatile var waSeenPage = 0
    @Volatile var started = false
    @Volatile var networkWatched = false
    @Volatile var loggedOut = false
    /** Reloads since the last page that loaded; picks the back-off of [scheduleReload]. */
    @Volatile var attempt = 0
    @Volatile var watchdogFailures = 0
    @Volatile var reloadJob: Job? = null

    init {
        // Ingest and the event handlers make blocking SQLite calls.
        scope.launch(Dispatchers.IO) { runQueuedActions() }
    }

    /** Starts the engine once: checks the WebView, watches the network and builds the page. */
    suspend fun start() = startEngine()

    /** Builds a new WebView with the page script and loads WhatsApp Web; the old one is disposed. */
    @SuppressLint("SetJavaScriptEnabled")
    @MainThread
    fun create() {
        val gen = ++generation
        reloadJob?.cancel()
        watchdogFailures = 0
        bridge.proxy = null
        bridge.failAll("page rebuilt")
        web?.let { old ->
            runCatching {
                (old.parent as? ViewGroup)?.removeView(old)
                old.destroy()
            }
        }
        web = null
        _borrowed.value = false
        // Downloads go through the page: they wait until the new page is ready.
        media.pause()
        setState(WaState.Starting, null)
        val script = context.assets.open(SCRIPT_ASSET).bufferedReader().use { it.readText() }
        val view = WebView(context)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.userAgentString = desktopUserAgent(view.settings.userAgentString)
        view.webViewClient = WaEngineClient(gen, this)
        view.webChromeClient = WaEngineChrome()
        view.setDownloadListener(NoOpDownloadListener())
        WebViewCompat.addDocumentStartJavaScript(view, script, ORIGINS)
        WebViewCompat.addWebMessageListener(view, JS_OBJECT, ORIGINS) { _, message, _, _, reply ->
            // Frames of an older build are dropped; the inbox keeps the order they came in.
            val data = message.data
            if (gen == generation && data != null) bridge.inbox.trySend(data to reply)
        }
        web = view
        view.loadUrl(URL_WA)
        scope.launch { startWatchdog(gen) }
    }

    /** Publishes a new state (and the event for the UI) when it differs from the current one. */
    fun setState(state: WaState, message: String?) {
        val next = WaStatus(state, message)
        if (_status.value == next) return
        _status.value = next
        events.tryEmit(ServerEvent.WaStateChanged(next))
    }

    /** Error state now, rebuild of generation [gen] after a back-off that grows with each attempt. */
    fun scheduleReload(gen: Int, message: String) {
        if (gen != generation) return
        setState(WaState.Error, message)
        val wait = RELOAD_BACKOFF_MS[minOf(attempt, RELOAD_BACKOFF_MS.size - 1)]
        attempt++
        reloadJob?.cancel()
        reloadJob = scope.launch(Dispatchers.Main) { WaEngineScheduleReload(wait, gen, this@WaEngine)() }
    }

    /** A network came back: an engine waiting in Error rebuilds at once. */
    fun reconnect() {
        if (started) recoverFromError()
    }

    /** Stores an audit entry off the caller's thread. */
    fun audit(event: String, detail: String?) {
        scope.launch(Dispatchers.IO, block = auditLambda(this, event, detail))
    }

    internal fun onNonFatal(tag: String, e: Throwable) = nonFatal(tag, e)

    /** Runs [block] in the engine's queue after everything queued before it, and returns its result. */
    suspend fun <T> serial(block: suspend () -> T): T {
        val deferred = CompletableDeferred<T>()
        work.send {
            try {
                deferred.complete(block())
            } catch (e: Throwable) {
                deferred.completeExceptionally(e)
            }
        }
        return deferred.await()
    }

    /** Queues [block] without waiting; failures are reported under "ingest:[tag]". */
    internal fun enqueue(tag: String, block: suspend () -> Unit) {
        work.trySend { ingestBlock(tag, block) }
    }

    /**
     * Handles one page frame of page number [page], in arrival order. Never waits for the page:
     * replies come through the same inbox, so work that calls the page is queued or launched.
     */
    internal suspend fun onPageMessage(page: Int, message: JsonObject) {
        val m = message
        when (m.text("t")) {
            "hello" -> {
                attempt = 0
                media.pause()
                if (_status.value.state == WaState.Error || _status.value.state == WaState.Idle) {
                    setState(WaState.Starting, null)
                }
                scope.launch { syncWork.setViewport() }
            }
            "state" -> onPageState(page, m)
            "ready" -> onReady(page, m)
            "message" -> (m["msg"] as? JsonObject)?.let { msg -> enqueue("message") { ingest.message(msg, Source.Live) } }
            "ack" -> m.text("id")?.let { id -> enqueue("ack") { WaEngineOnEventAck(this, id, m)() } }
            "edit" -> (m["after"] as? JsonObject)?.let { after -> enqueue("edit") { WaEngineOnEventEdit(this, after, m)() } }
            "revoke" -> (m["after"] as? JsonObject)?.let { after -> enqueue("revoke") { WaEngineOnEventRevoke(this, after, m)() } }
            "delete_for_me" -> m.text("id")?.let { id -> enqueue("delete_for_me") { WaEngineOnEventDeleteMessage(this, id)() } }
            "reaction" -> m.text("id")?.let { id -> m.text("sender")?.let { sender ->
                enqueue("reaction") { ingest.reaction(id, sender, m.text("emoji").orEmpty(), num(m, "ts")?.toLong()) }
            } }
            "archive" -> m.text("id")?.let { id -> enqueue("archive") { WaEngineOnEventArchive(this, id, m)() } }
            "chat_delete" -> m.text("id")?.let { id -> enqueue("chat_delete") { WaEngineOnEventDeleteChat(this, id)() } }
            "contact" -> m.text("id")?.let { id -> enqueue("contact") { ensureIngestedContact(id, m) } }
            "chat" -> (m["chat"] as? JsonObject)?.let { c ->
                enqueue("chat") { ingest.upsertChatInfo(WaJson.decodeFromJsonElement(ChatLite.serializer(), c)) }
            }
        }
    }

    /** WhatsApp's own state as the page reports it (QR, linking, history loading, offline). */
    private suspend fun onPageState(page: Int, m: JsonObject) {
        val state = when (m.text("state")) {
            "starting" -> WaState.Starting
            "qr" -> WaState.Qr
            "authenticating" -> WaState.Authenticating
            "syncing" -> WaState.Syncing
            "disconnected" -> WaState.Disconnected
            else -> return
        }
        if (state != WaState.Starting) waSeenPage = page
        if (state == WaState.Qr || state == WaState.Disconnected) media.pause()
        if (state == WaState.Qr) {
            // Timers of the linked page stop; a QR after a link means the account was unlinked.
            readyPage = 0
            val wasLinked = withContext(Dispatchers.IO) { repo.getState("wa_me") != null }
            if (loggedOut || wasLinked) {
                loggedOut = false
                withContext(Dispatchers.IO) { clearMeKeys() }
                audit("wa_unlinked", null)
                events.tryEmit(ServerEvent.SessionRevoked)
            }
        }
        setState(state, m.text("message"))
    }

    /**
     * The account is linked and its chats are loaded on page [page]: stores the own ids, runs the
     * first sync (or a reconcile) and starts the timers of this page.
     */
    internal suspend fun onReady(page: Int, json: JsonObject) {
        val generation = this.generation
        waSeenPage = page
        // A ready again on the same page (WhatsApp reconnected) only restores the state.
        if (page == readyPage) {
            if (_status.value.state != WaState.Syncing) setState(WaState.Ready, null)
            media.resume()
            return
        }
        readyPage = page
        attempt = 0
        loggedOut = false
        val name = json.text("me")
        val lid = json.text("lid")
        val firstSync = withContext(Dispatchers.IO) {
            if (name != null) repo.setState("wa_me", name)
            if (lid != null) repo.setState("wa_me_lid", lid)
            repo.getState("initial_sync_done") == null
        }
        setState(WaState.Syncing, null)
        media.resume()
        scope.launch(Dispatchers.IO) { WaEngineReadyRefresh(firstSync, this@WaEngine, generation, page)() }
        scope.launch(Dispatchers.IO) { startPeriodicSync(generation, page) }
        scope.launch(Dispatchers.IO) { startAvatarTimer(generation, page) }
        scope.launch(Dispatchers.IO) { runCatching { enqueuePendingMedia() } }
    }

    /** Reconciles the newest chats with the page. */
    suspend fun periodicSync() {
        sync.reconcile()
    }

    /**
     * Fetches the profile pictures of chats not checked for a day and stores them encrypted as
     * media (walm://media/{avatar_media_id}); stops when [gen] or [page] is no longer current.
     */
    suspend fun refreshAvatars(gen: Int, page: Int) {
        val writer = vault.writer ?: return
        val now = System.currentTimeMillis()
        val due = withContext(Dispatchers.IO) {
            repo.db.rawQuery(
                "SELECT id FROM chats WHERE removed_at IS NULL AND " +
                    "(avatar_checked_at IS NULL OR avatar_checked_at < ?) ORDER BY last_ts DESC LIMIT 50",
                arrayOf((now - AVATAR_MAX_AGE_MS).toString()),
            ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        }
        for (id in due) {
            if (gen != generation || page != readyPage) return
            val url = try {
                syncWork.profilePicUrl(id)
            } catch (e: PageError) {
                continue
            }
            val mediaId = try {
                url?.let { withContext(Dispatchers.IO) { storeAvatar(writer, it) } }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                continue
            }
            withContext(Dispatchers.IO) { repo.setChatAvatar(id, mediaId, now) }
            events.tryEmit(ServerEvent.ChatUpdate(id))
        }
    }

    private suspend fun storeAvatar(writer: io.github.galtetor.walmobile.core.crypto.DataWriter, url: String): Long {
        val mime: String
        val bytes: ByteArray
        if (url.startsWith("data:")) {
            mime = url.removePrefix("data:").substringBefore(';').substringBefore(',').ifEmpty { "image/jpeg" }
            bytes = Base64.getDecoder().decode(url.substringAfter(','))
        } else {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            try {
                mime = conn.contentType?.substringBefore(';') ?: "image/jpeg"
                bytes = conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        }
        val handle = files.begin(writer)
        try {
            handle.out.write(bytes, bytes.size)
            return files.finish(handle, writer, "avatar", mime, null).first
        } catch (e: Exception) {
            handle.out.abort()
            throw e
        }
    }

    /** Asks the page for a pairing code for [phone] (country code first); the code is shown to the user. */
    suspend fun requestPairingCode(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        if (digits.length < 7) throw PageError("Enter the phone number with its country code.", "bad_args")
        val reply = bridge.call("pairingCode", buildJsonObject { put("phone", digits) }, timeoutMs = 60_000)
        return (reply as? JsonPrimitive)?.contentOrNull ?: throw PageError("WhatsApp gave no pairing code")
    }

    /** Asks the page for a fresh QR code. */
    suspend fun refreshQr() = syncWork.refreshQr()

    /** Unlinks this device; the page reloads logged out and the own ids are cleared on its QR. */
    suspend fun logout() {
        bridge.call("logout", timeoutMs = 30_000)
        loggedOut = true
        media.pause()
        audit("wa_logout", null)
    }

    /** Resets the back-off and rebuilds the page (or starts the engine). */
    suspend fun restart() = withContext(Dispatchers.Main) { restartFromScratch() }

    /** Lends the WebView to the WA Web tab; the watchdog and recovery leave it alone meanwhile. */
    @MainThread
    fun borrow(): WebView? {
        val view = web ?: return null
        _borrowed.value = true
        return view
    }

    /** Takes the WebView back from the WA Web tab. */
    @MainThread
    fun giveBack() {
        web?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
        _borrowed.value = false
    }

    companion object {
        const val SCRIPT_ASSET = "wa_page.js"
        /** Name of the page-side object of the web message listener. */
        const val JS_OBJECT = "WalmBridge"
        const val URL_WA = "https://web.whatsapp.com/"
        val ORIGINS = setOf("https://web.whatsapp.com")
        private val RELOAD_BACKOFF_MS = longArrayOf(5_000L, 15_000L, 30_000L, 60_000L, 120_000L, 300_000L)
        private const val AVATAR_MAX_AGE_MS = 86_400_000L

        /** WhatsApp Web serves only desktop browsers: the WebView's Chrome version in a desktop agent. */
        fun desktopUserAgent(current: String?): String {
            val chrome = current?.let { Regex("Chrome/([\\d.]+)").find(it)?.groupValues?.get(1) } ?: "124.0.0.0"
            return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$chrome Safari/537.36"
        }
    }
}

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Drain queued actions one at a time. */
private suspend fun WaEngine.runQueuedActions() {
    for (action in work) action()
}
