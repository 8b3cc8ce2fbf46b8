package io.github.galtetor.walmobile.ui

import io.github.galtetor.walmobile.data.AppController

/** Recovery-code submit. */
internal class AppRootRecoverCoroutine(
    private val controller: AppController,
) : suspend (String, String) -> Unit {

    override suspend fun invoke(code: String, recoveryId: String) {
        // Arguments are forwarded in order, code first and then recoveryId.
        controller.recover(code, recoveryId)
    }
}
