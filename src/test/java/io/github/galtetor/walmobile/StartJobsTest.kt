package io.github.galtetor.walmobile

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.Lifecycle
import io.github.galtetor.walmobile.engine.WaService
import io.github.galtetor.walmobile.store.values
import kotlinx.coroutines.isActive
import org.robolectric.shadows.ShadowBiometricPrompt
import java.time.Duration
import io.github.galtetor.walmobile.security.VaultState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs J1-J6, J21 and J22 (shared/JOBS.md) through MainActivity as the app joins itself. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class StartJobsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val unlockHint = "Enter your password to open the log."

    @Test
    fun j01_startShowsTheScreenTheVaultStatePicks() {
        launchMain().use { rule.waitText("Create your password") }
        signedUp()
        graph.vault.lock()
        launchMain().use { rule.waitText(unlockHint) }
        runBlocking { graph.vault.unlock(PW) }
        launchMain().use { rule.waitText("Link WhatsApp") }
        runBlocking { graph.controller.completeOnboarding(force = true) }
        launchMain().use { rule.waitText("Settings") }
    }

    @Test
    fun j02_signUpRefusesWeakPasswordThenShowsRecoveryKeyOnce() {
        launchMain().use {
            rule.waitText("Create your password")
            rule.type(0, "Password1")
            rule.type(1, "Password1")
            rule.onNodeWithText("Create").performClick()
            rule.waitText("This password is too common.")
            rule.onNodeWithText("\u2022 Not a common password").assertExists()
            rule.type(0, PW)
            rule.type(1, PW)
            rule.onNodeWithText("\u2713 Not a common password").assertExists()
            rule.onNodeWithText("Create").performClick()
            rule.waitText("Store your recovery key")
            val key = graph.controller.pendingRecoveryKey.value!!
            rule.onNodeWithText(key).assertExists()
            rule.onNodeWithText("Copy").performClick()
            assertEquals(key, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
            rule.onNodeWithText("Continue").assertIsNotEnabled()
            rule.onNodeWithText("I have stored my recovery key somewhere safe").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.waitText("Link WhatsApp")
            assertEquals(null, graph.controller.pendingRecoveryKey.value)
            assertEquals(VaultState.Unlocked, graph.vault.state.value)
            assertEquals(WaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun j03_unlockCountsWrongPasswordsWithBackOff() {
        signedUp()
        graph.vault.lock()
        graph.repo.updateOwner(values("failed_unlocks" to 4))
        launchMain().use {
            rule.waitText(unlockHint)
            rule.type(0, "wrong horse 42")
            rule.onNodeWithText("Unlock").performClick()
            rule.waitText("Wrong password.")
            val owner = graph.repo.owner!!
            assertEquals(5, owner.failedUnlocks)
            assertTrue(owner.lockedUntil!! - System.currentTimeMillis() in 20_000..30_000)
            // Inside the back-off even the right password is refused, and not counted.
            rule.type(0, PW)
            rule.onNodeWithText("Unlock").performClick()
            rule.waitText("Too many wrong attempts. (try again in")
            assertEquals(5, graph.repo.owner!!.failedUnlocks)
            graph.repo.updateOwner(values("locked_until" to null))   // the back-off ran out
            rule.onNodeWithText("Unlock").performClick()
            rule.waitText("Link WhatsApp")
            assertEquals(0, graph.repo.owner!!.failedUnlocks)
        }
    }

    @Test
    fun j04_forgotPasswordRecoversWithTheKeyAndShowsANewOne() {
        val oldKey = signedUp()
        graph.vault.lock()
        launchMain().use {
            rule.waitText(unlockHint)
            rule.onNodeWithText("Forgot your password?").performClick()
            rule.waitText("Reset your password")
            rule.type(0, oldKey.lowercase())
            rule.type(1, "new horse 4242")
            rule.type(2, "new horse 4242")
            rule.onNodeWithText("Reset password").performClick()
            rule.waitText("Store your recovery key")
            val newKey = graph.controller.pendingRecoveryKey.value!!
            assertNotEquals(oldKey, newKey)
            rule.onNodeWithText(newKey).assertExists()
            rule.onNodeWithText("I have stored my recovery key somewhere safe").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.waitText("Link WhatsApp")
        }
        graph.vault.lock()
        runBlocking { graph.vault.unlock("new horse 4242") }
    }

    @Test
    fun j05_lockByHandAndAutoLockTearDownTheSession() {
        signedUp(onboarded = true)
        launchMain().use { scenario ->
            rule.waitText("Settings")
            val first = graph.controller.session.value!!
            rule.onNodeWithContentDescription("Lock").performClick()
            rule.waitText(unlockHint)
            assertNull(graph.controller.session.value)
            assertFalse(first.scope.isActive)
            assertNull(graph.vault.reader)

            runBlocking { graph.vault.unlock(PW) }
            rule.waitText("Settings")
            val second = graph.controller.session.value!!
            graph.prefs.setAutoLockMinutes(1)
            scenario.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
            assertEquals(VaultState.Unlocked, graph.vault.state.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(VaultState.Locked, graph.vault.state.value)
            assertFalse(second.scope.isActive)
            assertNull(graph.controller.session.value)
        }
    }

    @Test
    fun j06_fingerprintTurnedOnInSettingsUnlocks() {
        signedUp(onboarded = true)
        launchMain().use {
            rule.waitText("Settings")
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Unlock with fingerprint").performScrollTo().performClick()
            rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.waitText("Fingerprint unlock is on.")
            assertNotNull(graph.repo.owner!!.privkeyBio)
            rule.onNodeWithContentDescription("Lock").performClick()
            rule.waitText("Use fingerprint")
            rule.onNodeWithText("Use fingerprint").performClick()
            rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.waitUntil(10_000) { graph.vault.state.value == VaultState.Unlocked }
            rule.waitText("Settings")
        }
    }
}
