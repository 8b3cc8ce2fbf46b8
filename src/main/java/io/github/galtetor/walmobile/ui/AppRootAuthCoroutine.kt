package io.github.galtetor.walmobile.ui

import io.github.galtetor.walmobile.data.AppController

/** Signup / unlock submit. */
internal class AppRootAuthCoroutine(
    private val controller: AppController,
    private val ordinal: Int,
) : suspend (String) -> Unit {

    override suspend fun invoke(password: String) {
        // Ordinal 0 creates the owner with this password, and any other ordinal unlocks the
        // existing vault.
        when (ordinal) {
            0 -> controller.create(password)
            else -> controller.graph.vault.unlock(password)
        }
    }
}
