package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.emoji2.text.EmojiProcessor

/** Recomposes the settings screen or one of its sections, selected by [classId]. */
internal class SettingsScreenLambda1(
    private val processor: EmojiProcessor,
    changed: Int,
    private val classId: kotlin.Byte,
) {

    @Composable
    operator fun invoke() {
        // classId 0 recomposes the whole screen and 1–9 recompose single sections. Any other value
        // falls through to DangerSection.
        when (classId) {
            0.toByte() -> SettingsScreen(processor)
            1.toByte() -> StorageSection(processor)
            2.toByte() -> WhatsAppSection(processor)
            3.toByte() -> PasswordSection(processor)
            4.toByte() -> LoggingSection(processor)
            5.toByte() -> RecoverySection(processor)
            6.toByte() -> BackgroundSection(processor)
            7.toByte() -> AuditSection(processor)
            8.toByte() -> UnlockSection(processor)
            9.toByte() -> AppSection(processor)
            else -> DangerSection(processor)
        }
    }
}
