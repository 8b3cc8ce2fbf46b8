package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.SelectionManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.emoji2.text.EmojiProcessor
import coil3.ImageLoader
import io.github.galtetor.walmobile.engine.WaEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * target is cast on each call: engine actions need an EmojiProcessor, the menu action a
 * SelectionManager.
 */
internal class WhatsAppSectionAction(private val target: Any) {

    suspend fun startEngine() {
        val processor = (target as EmojiProcessor).mSpanFactory as ImageLoader.Builder
        // start runs on the main dispatcher, while logout stays on the caller's context.
        withContext(Dispatchers.Main) { (processor.diskCacheLazy as WaEngine).start() }
    }

    suspend fun logout() {
        val processor = (target as EmojiProcessor).mSpanFactory as ImageLoader.Builder
        (processor.diskCacheLazy as WaEngine).logout()
    }

    suspend fun showContextMenu() {
        (target as SelectionManager).`getContextTextAndSelection$foundation`()?.apply {
            val behaviors = target.platformSelectionBehaviors
            // packedValue passes the selection range as a single Long.
            if (behaviors != null) (behaviors as PlatformSelectionBehaviorsImpl).onShowContextMenuOrSelectionToolbar_Sb_Bc2M(first as AnnotatedString, (second as TextRange).packedValue)
        }
    }
}
