package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.staticCompositionLocalOf
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.MessageActions

/** What a message bubble can ask of the screen around it (edit history, media, jump to a quote). */
val LocalMessageActions = staticCompositionLocalOf<MessageActions> { error("No MessageActions provided") }

/** The unlocked session: its image loader shows media and avatars, its audio controller plays voice notes. */
val LocalSession = staticCompositionLocalOf<Session?> { null }
