package io.github.galtetor.walmobile.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The WhatsApp section's engine actions.
 */
internal class WhatsAppSectionAction(private val target: SettingsDeps) {

    suspend fun startEngine() {
        val processor = target.api
        // start runs on the main dispatcher, while logout stays on the caller's context.
        withContext(Dispatchers.Main) { processor.engine.start() }
    }

    suspend fun logout() {
        val processor = target.api
        processor.engine.logout()
    }
}
