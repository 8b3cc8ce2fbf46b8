package io.github.galtetor.walmobile.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The WhatsApp section's engine actions; target is the section's [SettingsDeps], cast on each call.
 */
internal class WhatsAppSectionAction(private val target: Any) {

    suspend fun startEngine() {
        val api = (target as SettingsDeps).api
        // start runs on the main dispatcher, while logout stays on the caller's context.
        withContext(Dispatchers.Main) { api.engine.start() }
    }

    suspend fun logout() {
        val api = (target as SettingsDeps).api
        api.engine.logout()
    }
}
