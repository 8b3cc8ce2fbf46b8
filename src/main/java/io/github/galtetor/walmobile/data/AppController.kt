package io.github.galtetor.walmobile.data

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.engine.WaService
import io.github.galtetor.walmobile.media.AudioState
import io.github.galtetor.walmobile.security.VaultState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the vault session's lifetime, the onboarding flag and auto-lock. */
class AppController internal constructor(val graph: AppGraph) {
    var lockJob: Job? = null

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    private val _onboarded = MutableStateFlow<Boolean?>(null)   // null = checking
    val onboarded: StateFlow<Boolean?> = _onboarded.asStateFlow()

    val pendingRecoveryKey = MutableStateFlow<String?>(null)    // one-time, shown in the wizard

    /** Glue: onboarding check, vault unlock/lock → session, auto-lock. */
    init {
        val vault = graph.vault
        val s = graph.scope
        // Any stored value counts as complete; the flag stays null until this check finishes.
        s.launch { _onboarded.value = withContext(Dispatchers.IO) { graph.repo.getState("onboarding_complete") != null } }
        // A repeated Unlocked emission keeps the existing session; only a non-Unlocked state tears
        // it down.
        s.launch { vault.state.collect { st ->
            if (st == VaultState.Unlocked) { if (_session.value == null) _session.value = Session(graph) }
            else {
                // Tear down the locked session: audio, image loader and its scope.
                _session.value?.also { value ->
                    val imageLoader = value.imageLoader
                    // Audio is released only when this session used it.
                    if (value.audioUsed) {
                        val audio = value.audio
                        audio.ticker?.cancel()
                        audio.player?.release()
                        audio.player = null
                        audio._state.value = AudioState()
                    }
                    imageLoader.memoryCache?.clear()
                    imageLoader.shutdown()
                    value.scope.cancel()
                }
                // Cleared after teardown, so observers see null only once resources are released.
                _session.value = null
            }
        } }
        // Auto-lock: locks the vault after the chosen minutes in the background; returning to the foreground cancels.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Cancels a pending lock that has not fired yet; a lock that already ran stays in
            // effect.
            override fun onStart(owner: LifecycleOwner) { lockJob?.cancel() }
            override fun onStop(owner: LifecycleOwner) {
                val m = graph.prefs.autoLockMinutes.value
                // A negative minute value disables auto-lock, and a null reader means there is
                // nothing open to lock. For example, 5 minutes gives a 300,000 ms delay, and 0
                // locks right after stop.
                if (m >= 0 && graph.vault.reader != null) {
                    // Cancels any earlier timer so that at most one pending lock exists.
                    lockJob?.cancel()
                    lockJob = graph.scope.launch { kotlinx.coroutines.delay(m * 60_000L); graph.vault.lock() }
                }
            }
        })
    }

    /** Marks onboarding complete; [force] skips the linked-WhatsApp check. */
    suspend fun completeOnboarding(force: Boolean = false) {
        val st = graph.engine.status.value.state
        // Both Ready and Syncing count as linked.
        if (!force && st != WaState.Ready && st != WaState.Syncing)
            throw ApiException.conflict("WhatsApp is not linked yet.")
        withContext(Dispatchers.IO) {
            graph.repo.setState("onboarding_complete", System.currentTimeMillis().toString())
            graph.repo.audit("onboarding_complete")
        }
        // Set only after the state is persisted.
        _onboarded.value = true
    }

    /** Wizard step 1. Creates the vault, publishes its recovery key to [pendingRecoveryKey] and starts [WaService]. */
    suspend fun create(passphrase: String) {
        // If create throws, no key is published and the service is not started.
        pendingRecoveryKey.value = graph.vault.create(passphrase)
        WaService.start(graph.context)
    }

    /** First-launch recovery; the returned recovery key goes to [pendingRecoveryKey]. */
    suspend fun recover(recoveryPhrase: String, newPassphrase: String) {
        pendingRecoveryKey.value = graph.vault.recoverAndRotate(recoveryPhrase, newPassphrase)
    }

    /** The recovery key has been shown and stored by the user; forget it. */
    fun clearRecoveryPhrase() {
        pendingRecoveryKey.value = null
    }

    // Load the vault, publish the onboarding state read on the IO dispatcher, and start the
    // service when the vault has a writer.
    suspend fun loadOnboarding() {
        graph.vault.load()
        _onboarded.value = withContext(Dispatchers.IO) { onboardedLoader() }
        if (graph.vault.writer != null) WaService.start(graph.context)
    }

    // Any stored value counts as complete.
    private fun onboardedLoader(): Boolean = graph.repo.getState("onboarding_complete") != null
}
