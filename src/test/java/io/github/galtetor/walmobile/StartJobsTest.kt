/*
 * Drives the whole app through MainActivity under Robolectric and checks that each vault state
 * opens its own screen. It covers sign-up with the password policy and recovery key, unlock with a
 * counted back-off, reset by recovery key, locking by hand and by timer, fingerprint unlock, crash
 * reports and start-up chores. Each test sets up state through graph with the shared helpers. It
 * then launches the activity inside use, so each scenario closes before the next start. waitText
 * and await run the main looper while they poll.
 */
package io.github.galtetor.walmobile

import android.content.ClipboardManager
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.github.galtetor.walmobile.engine.WaService
import io.github.galtetor.walmobile.security.VaultState
import io.github.galtetor.walmobile.store.values
import java.io.File
import java.time.Duration
import kotlinx.coroutines.isActive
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
import org.robolectric.shadows.ShadowBiometricPrompt

/** Start, sign-up, unlock, recovery, locking, fingerprint, crash reports and start-up through MainActivity as the app joins itself. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class StartJobsTest {
    /**
     * An empty rule starts nothing itself, so each test decides when and how often MainActivity
     * starts and reaches its composition through this rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Text shown only by the unlock screen, used to tell it apart from the sign-up, link and main
     * screens.
     */
    private val unlockHint = "Enter your password to open the log."
    private val shell = "Deleted"   // a tab of the main shell

    @Test
    fun startShowsTheScreenTheVaultStatePicks() {
        // The first screen follows the state at launch. No account gives sign-up, a locked vault
        // gives the unlock screen, an unlocked vault before onboarding gives the link screen, and
        // finished onboarding gives the main shell.
        launchMain().use { rule.waitText("Create your password") }
        signedUp()
        graph.vault.lock()
        launchMain().use { rule.waitText(unlockHint) }
        runBlocking { graph.vault.unlock(PW) }
        launchMain().use { rule.waitText("Link WhatsApp") }
        runBlocking { graph.controller.completeOnboarding(force = true) }
        launchMain().use { rule.waitText(shell) }
    }

    @Test
    fun signUpRefusesWeakPasswordThenShowsRecoveryKeyOnce() {
        launchMain().use {
            rule.waitText("Create your password")
            // Fields are found by their position among editable nodes: index 0 is the password and
            // index 1 is its repetition.
            rule.type(0, "Password1")
            rule.type(1, "Password1")
            rule.onNodeWithText("Create").performClick()
            rule.waitText("This password is too common.")
            // Each policy row changes its mark with the typed text: a bullet while the rule fails,
            // a check mark once the password passes it.
            rule.onNodeWithText("\u2022 Not a common password").assertExists()
            rule.type(0, PW)
            rule.type(1, PW)
            rule.onNodeWithText("\u2713 Not a common password").assertExists()
            rule.onNodeWithText("Create").performClick()
            rule.waitText("Store your recovery key")
            // The key on screen is the controller's pendingRecoveryKey, and Copy must put exactly
            // that text on the clipboard.
            val key = graph.controller.pendingRecoveryKey.value!!
            rule.onNodeWithText(key).assertExists()
            rule.onNodeWithText("Copy").performClick()
            assertEquals(key, clip())
            // Continue stays disabled until the stored-key box is ticked.
            rule.onNodeWithText("Continue").assertIsNotEnabled()
            rule.onNodeWithText("I have stored my recovery key somewhere safe").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.waitText("Link WhatsApp")
            // Leaving the key screen clears the pending key, and the vault is already unlocked
            // after sign-up.
            assertEquals(null, graph.controller.pendingRecoveryKey.value)
            assertEquals(VaultState.Unlocked, graph.vault.state.value)
            // Finishing sign-up also starts WaService. Robolectric records started services, and
            // the next one is checked by class name.
            assertEquals(WaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun unlockCountsWrongPasswordsWithBackOff() {
        signedUp()
        graph.vault.lock()
        // Four failures are stored beforehand, so the single wrong password below is the fifth,
        // and that fifth one sets lockedUntil.
        graph.repo.updateOwner(values("failed_unlocks" to 4))
        launchMain().use {
            rule.waitText(unlockHint)
            rule.type(0, "wrong horse 42")
            rule.onNode(hasText("Unlock") and hasClickAction()).performClick()
            rule.waitText("Wrong password.")
            val owner = graph.repo.owner!!
            assertEquals(5, owner.failedUnlocks)
            // The check accepts any back-off end between 20 and 30 seconds after now.
            assertTrue(owner.lockedUntil!! - System.currentTimeMillis() in 20_000..30_000)
            // Inside the back-off even the right password is refused, and not counted.
            rule.type(0, PW)
            rule.onNode(hasText("Unlock") and hasClickAction()).performClick()
            rule.waitText("Too many wrong attempts. (try again in")
            assertEquals(5, graph.repo.owner!!.failedUnlocks)
            graph.repo.updateOwner(values("locked_until" to null))   // the back-off ran out
            // Field 0 still holds the right password typed earlier, so this click retries it once
            // lockedUntil is cleared. Success resets failedUnlocks to 0.
            rule.onNode(hasText("Unlock") and hasClickAction()).performClick()
            rule.waitText("Link WhatsApp")
            assertEquals(0, graph.repo.owner!!.failedUnlocks)
        }
    }

    @Test
    fun forgotPasswordRecoversWithTheKeyAndShowsANewOne() {
        val oldKey = signedUp()
        graph.vault.lock()
        launchMain().use {
            rule.waitText(unlockHint)
            rule.onNodeWithText("Forgot your password?").performClick()
            rule.waitText("Reset your password")
            // The recovery key is typed in lower case, so the reset must accept it whatever its
            // letter case. Fields 1 and 2 take the new password and its repetition.
            rule.type(0, oldKey.lowercase())
            rule.type(1, "new horse 4242")
            rule.type(2, "new horse 4242")
            rule.onNodeWithText("Reset password").performClick()
            rule.waitText("Store your recovery key")
            val newKey = graph.controller.pendingRecoveryKey.value!!
            // A reset issues a new recovery key and shows it on the same store-key screen as
            // sign-up.
            assertNotEquals(oldKey, newKey)
            rule.onNodeWithText(newKey).assertExists()
            rule.onNodeWithText("I have stored my recovery key somewhere safe").performClick()
            rule.onNodeWithText("Continue").performClick()
            rule.waitText("Link WhatsApp")
        }
        // Locking and then unlocking with the new password shows that the reset changed the vault
        // itself, not only the screen.
        graph.vault.lock()
        runBlocking { graph.vault.unlock("new horse 4242") }
    }

    @Test
    fun lockByHandAndAutoLockTearDownTheSession() {
        signedUp(onboarded = true)
        launchMain().use {
            rule.waitText(shell)
            // The first session is kept so the test can check, after locking, that its coroutine
            // scope was cancelled and the vault dropped its reader.
            val first = graph.controller.session.value!!
            rule.onNodeWithContentDescription("Lock").performClick()
            rule.waitText(unlockHint)
            assertNull(graph.controller.session.value)
            assertFalse(first.scope.isActive)
            assertNull(graph.vault.reader)

            runBlocking { graph.vault.unlock(PW) }
            rule.waitText(shell)
            val second = graph.controller.session.value!!
            // Going to the background is the process lifecycle's ON_STOP. Robolectric installs no
            // manifest providers, so androidx.startup never attaches ProcessLifecycleOwner to the
            // activities: the test sends the process events itself.
            val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
            graph.prefs.setAutoLockMinutes(1)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            idle(30)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)   // back in front: no lock
            // This is 30 seconds in the background plus 60 in front. A timer still running from
            // the ON_STOP would have passed its minute, so the vault staying unlocked shows that
            // ON_START cancelled it.
            idle(60)
            assertEquals(VaultState.Unlocked, graph.vault.state.value)
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            // The auto-lock delay is one minute, or 60 seconds. At 59 seconds after ON_STOP the
            // vault is still open; at 61 it has locked and torn down the second session.
            idle(59)
            assertEquals(VaultState.Unlocked, graph.vault.state.value)
            idle(2)
            assertEquals(VaultState.Locked, graph.vault.state.value)
            assertFalse(second.scope.isActive)
            assertNull(graph.controller.session.value)
        }
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every post whose delay falls
     * due, so timers fire without real waiting.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun fingerprintTurnedOnInSettingsUnlocks() {
        signedUp(onboarded = true)
        launchMain().use {
            rule.waitText(shell)
            rule.onNode(hasText("Settings") and hasClickAction()).performClick()
            // The switch sits lower in Settings, so it is scrolled into view first. Turning it on
            // raises a biometric prompt, which Robolectric's shadow then answers with success.
            rule.onNodeWithText("Unlock with fingerprint").performScrollTo().performClick()
            rule.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.waitText("Fingerprint unlock is on.")
            // Success stores privkeyBio on the owner row, and after locking the unlock screen
            // offers fingerprint as well.
            assertNotNull(graph.repo.owner!!.privkeyBio)
            rule.onNodeWithContentDescription("Lock").performClick()
            rule.waitText("Use fingerprint")
            rule.onNodeWithText("Use fingerprint").performClick()
            rule.await { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.await { graph.vault.state.value == VaultState.Unlocked }
            rule.waitText(shell)
        }
    }

    @Test
    fun crashIsWrittenAndItsReportOfferedAtTheNextStart() {
        // Runs a thread whose exception goes uncaught and joins it. The app's crash handling has
        // therefore finished before the diagnostics directory is read.
        fun crash(text: String) = Thread { throw IllegalStateException(text) }.run { start(); join() }
        val sheet = "wa_logger stopped unexpectedly"
        crash("boom one")
        // One crash gives exactly one file, and that file holds the exception message.
        assertTrue(graph.diagnostics.dir.listFiles()!!.single().readText().contains("boom one"))
        launchMain().use {
            rule.waitText(sheet)
            rule.onNodeWithText("boom one", substring = true).assertExists()
            rule.onNodeWithText("Copy").performClick()
            // Copy puts the full report on the clipboard, with the exception class ahead of its
            // message.
            assertTrue(clip().contains("IllegalStateException: boom one"))
            rule.onNodeWithText("Close").performClick()
            rule.await { rule.onAllNodesWithText(sheet).fetchSemanticsNodes().isEmpty() }
        }
        // After Close, a new start shows only the sign-up screen, without the report sheet.
        launchMain().use { rule.waitText("Create your password"); rule.onNodeWithText(sheet).assertDoesNotExist() }
        crash("boom two")
        launchMain().use {
            rule.waitText("boom two")
            // Clear dismisses the sheet, and the final check shows it leaves the diagnostics
            // directory empty after two crashes.
            rule.onNodeWithText("Clear").performClick()
            rule.await { rule.onAllNodesWithText(sheet).fetchSemanticsNodes().isEmpty() }
        }
        assertEquals(0, graph.diagnostics.dir.listFiles()!!.size)
    }

    @Test
    fun startUpEmptiesOpenFolderSetsSecureScreenAndOpensTheTarget() {
        // A leftover file in the cache's open folder, which the next start must delete.
        val stale = File(app.cacheDir, "open/doc/old.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        graph.prefs.setSecureScreen(true)
        onboardingChecked()   // this graph's database is open before the next start opens it again
        app.onCreate()   // the process starts again
        // The deletion may finish after onCreate returns, so the test waits for the file to
        // disappear.
        rule.await { !stale.exists() }
        signedUp(onboarded = true)
        // The open extra "deleted" sends MainActivity straight to the deleted-messages screen.
        launchMain(open = "deleted").use { scenario ->
            rule.waitText("Deleted messages")
            // Reads the window flags on the activity's thread through onActivity and tests
            // FLAG_SECURE, the flag that keeps the window out of screenshots.
            fun secure(): Boolean {
                var flags = 0
                scenario.onActivity { flags = it.window.attributes.flags }
                return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
            }
            assertTrue(secure())
            // Switching the preference off while the activity runs must clear the flag without a
            // restart.
            graph.prefs.setSecureScreen(false)
            rule.await { !secure() }
        }
    }

    /**
     * Returns the text of the first item of the primary clip; the !! calls fail the test when
     * nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
}
