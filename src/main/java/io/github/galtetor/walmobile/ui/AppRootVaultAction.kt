package io.github.galtetor.walmobile.ui

import io.github.galtetor.walmobile.data.AppController

/** Locks the vault. */
internal class AppRootVaultAction(
    private val controller: AppController,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        // Every mode has the same effect: the vault is locked.
        when (mode) {
            0 -> controller.graph.vault.lock()
            else -> controller.graph.vault.lock()
        }
    }
}
