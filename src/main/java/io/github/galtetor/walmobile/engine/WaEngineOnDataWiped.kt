package io.github.galtetor.walmobile.engine

import androidx.compose.foundation.text.selection.TextFieldSelectionManager

/**
 * Both seen sets are emptied together, chats first.
 */
private suspend fun WaEngine.clearSeenOnDataWiped() { ingest.chatSeen.clear(); ingest.contactSeen.clear() }

private fun TextFieldSelectionManager.hideToolbarOnDataWiped() { textToolbarShownViaProvider = false }

private fun TextFieldSelectionManager.cutOnDataWiped() { cut() }

private fun TextFieldSelectionManager.copyOnDataWiped() { copy(textToolbarShownViaProvider) }

private fun TextFieldSelectionManager.pasteOnDataWiped() { paste() }
