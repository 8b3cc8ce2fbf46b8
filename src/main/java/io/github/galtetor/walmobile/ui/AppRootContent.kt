package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppController
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.security.VaultState
import io.github.galtetor.walmobile.ui.screens.AuthActions
import io.github.galtetor.walmobile.ui.screens.LoginScreen
import io.github.galtetor.walmobile.ui.screens.RecoverScreen
import io.github.galtetor.walmobile.ui.screens.SetupLinkScreen
import io.github.galtetor.walmobile.ui.screens.SetupRecoveryScreen
import io.github.galtetor.walmobile.ui.screens.SignupScreen

import kotlinx.coroutines.flow.MutableStateFlow

/** Root gate: picks the screen from the vault state, the session and the onboarding flag. */
internal class AppRootContent(
    private val onboarded: State<Boolean?>,
    private val vaultState: State<VaultState>,
    private val recoverMode: MutableState<Boolean>,
    private val actions: AuthActions,
    private val recoveryPhrase: State<String?>,
    private val controller: AppController,
    private val graph: AppGraph,
    private val session: Session?,
    private val waStatus: State<WaStatus>,
    private val link: EngineLink,
    private val flow: MutableStateFlow<*>,
) {

    @Composable
    operator fun invoke() {
        // Branch order sets priority: unknown onboarding or a loading vault shows Loading, and
        // vault state is checked before the session.
        when {
            onboarded.value == null || vaultState.value == VaultState.Loading -> Loading()
            vaultState.value == VaultState.NoOwner -> SignupScreen(actions = actions)
            // Locked → the boot login gate (recovery-code recover when that mode is on).
            vaultState.value == VaultState.Locked ->
                if (recoverMode.value) {
                    // Going back only clears recovery mode; the vault stays Locked, so the login
                    // screen returns.
                    RecoverScreen(actions = actions, onBackToLogin = AppRootStateAction(recoverMode, false))
                } else {
                    LoginScreen(actions = actions, onForgot = AppRootStateAction(recoverMode, true))
                }
            // Here the vault is past Loading, NoOwner and Locked; a missing session still shows
            // Loading rather than a setup screen.
            session == null -> Loading()
            // The recovery phrase outranks onboarding, so it appears before the link screen.
            // Continuing clears it and leaves recovery-code mode.
            recoveryPhrase.value != null -> SetupRecoveryScreen(
                phrase = recoveryPhrase.value!!,
                onContinue = {
                    controller.clearRecoveryPhrase()
                    recoverMode.value = false
                },
            )
            // Not onboarded yet: ask for the notification permission, then show the link screen.
            onboarded.value != true -> {
                // onboarded is non-null here because the first branch took null, so this is the
                // false case.
                AskForNotifications()
                SetupLinkScreen(
                    link,
                    waStatus.value,
                    AppRootActionCoroutine(controller),
                    AppRootVaultAction(controller, 0),
                    false,
                )
            }
            // Unlocked and onboarded: the main shell.
            else -> MainShell(
                graph = graph,
                session = session,
                waStatus = waStatus.value,
                link = link,
                sessionFlow = flow,
                onLock = AppRootVaultAction(controller, 1),
            )
        }
    }
}
