package io.github.galtetor.walmobile.engine

import android.net.ConnectivityManager
import android.net.Network
import androidx.webkit.WebViewFeature
import io.github.galtetor.walmobile.core.WaState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun WaEngine.startEngine() {
    // started is set before the feature check and reset on failure, so a second call while this
    // one runs returns at once.
    if (started || vault.writer == null) return
    started = true
    // Can't run on this WebView provider -> tell the user + don't even try.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) ||
        !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    ) {
        setState(
            WaState.Error,
            "Update “Android System WebView” (or Chrome) from the Play Store: this version is too old.",
        )
        // Cleared so a later call can try again once WebView has been updated.
        started = false
        return
    }
    // The connectivity callback is registered once per engine; failures are ignored.
    if (!networkWatched) {
        // Set before registering, so a failed registration is not retried on the next start.
        networkWatched = true
        runCatching {
            context
                .getSystemService(ConnectivityManager::class.java)!!
                .registerDefaultNetworkCallback(
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            // Only acts in Error with a reload still pending, so a network coming
                            // back skips the remaining backoff.
                            recoverFromError()
                        }
                    },
                )
        }
    }
    create()
}

/** Forgets the stored ids of the own account. */
internal suspend fun WaEngine.clearMeKeys() {
    repo.exec("DELETE FROM app_state WHERE key = ?", "wa_me")
    repo.exec("DELETE FROM app_state WHERE key = ?", "wa_me_lid")
}

/** Queues the download of every message whose media is still pending, newest first. */
internal suspend fun WaEngine.enqueuePendingMedia() {
    // Capped at 5000 rows; older pending media beyond that is not queued here.
    repo
        .messages(
            "SELECT rowid, * FROM messages WHERE media_status = 'pending' " +
                "ORDER BY ts DESC LIMIT ?",
            5000,
        ).forEach { media.enqueue(it.id, Priority.History) }
}

/** Resets the retry counter and the pending reload, then starts the engine
 *  or, when it already runs, rebuilds the page. */
internal suspend fun WaEngine.restartFromScratch() {
    attempt = 0
    reloadJob?.cancel()
    // When not started, startEngine runs on Main in its own coroutine and this call does not wait
    // for it.
    if (!started) scope.launch(Dispatchers.Main) { startEngine() } else create()
}

internal fun WaEngine.resetAttemptAndCreate() {
    attempt = 0
    create()
}

/** Skips the remaining reload backoff of an error and rebuilds the page at
 *  once, unless the page is borrowed. */
internal fun WaEngine.recoverFromError() {
    scope.launch {
        // Nothing to skip unless a reload is waiting in Error; a borrowed page is left alone.
        if (_status.value.state != WaState.Error ||
            reloadJob?.isActive != true ||
            _borrowed.value
        ) {
            return@launch
        }
        reloadJob?.cancel()
        resetAttemptAndCreate()
    }
}
