package io.github.galtetor.walmobile.ui

import io.github.galtetor.walmobile.data.AppController

/** Link screen finish: complete onboarding with the chosen option. */
internal class AppRootActionCoroutine(
    private val controller: AppController,
) : suspend (Boolean) -> Unit {

    override suspend fun invoke(value: Boolean) {
        // The flag is passed through unchanged to completeOnboarding.
        controller.completeOnboarding(value)
    }
}
