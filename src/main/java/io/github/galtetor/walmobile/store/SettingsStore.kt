/*
 * get decodes the stored JSON once and then serves the cache. set writes the state row before
 * replacing the cache, both under the store's lock.
 */
package io.github.galtetor.walmobile.store

import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.WaJson

/**
 * The tunable [Settings], kept as JSON in app_state under [KEY] and cached in memory. Fields
 * never saved take the model's defaults.
 */
class SettingsStore(private val repo: Repo) {
    @Volatile private var cached: Settings? = null

    /**
     * The volatile read skips the lock once the cache is filled. The check is repeated under the
     * lock, so two first callers decode only once.
     */
    fun get(): Settings = cached ?: synchronized(this) {
        cached ?: WaJson.decodeFromString(Settings.serializer(), repo.getState(KEY) ?: "{}").also { cached = it }
    }

    fun set(settings: Settings) = synchronized(this) {
        repo.setState(KEY, WaJson.encodeToString(Settings.serializer(), settings))
        cached = settings
    }

    companion object {
        const val KEY = "settings"
    }
}
