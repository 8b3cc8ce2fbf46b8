/*
 * Builds the deleted-messages feed as one lazy column whose rows come from a MainShellLambda23
 * built with the view model, the theme colors, a formatter and an open callback. The header,
 * loading and empty rows are kept as ready composable values so the row builder can add them as
 * items. Opening a message wraps the caller's two-id callback in a DeletedScreenOpen for each chat
 * and message.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.ui.MainShellLambda23
import io.github.galtetor.walmobile.ui.components.EmptyState
import io.github.galtetor.walmobile.ui.components.PageHeader
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons

/** The deleted feed's title row. */
val deletedHeaderItem: @Composable LazyItemScope.() -> Unit = {
    PageHeader(
        WaIcons.deleted,
        "Deleted messages",
        "Deleted for everyone in WhatsApp; the logged copies stay here.",
        Modifier.widthIn(max = 900.dp).fillMaxWidth(),
    )
}

/** Shown while the first page of the feed loads. */
val deletedLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { Spinner() }
}

/** Shown when no deleted message is logged. */
val noDeletedItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(WaIcons.deleted, "No deleted messages are logged yet.")
}

/**
 * The feed of messages deleted for everyone, latest deletion first, with "Load more" while older
 * pages exist. "Open in chat" calls [onOpen] with the chat id and the message id.
 */
@Composable
fun DeletedScreen(model: DeletedViewModel, onOpen: (String, String) -> Unit) {
    val colors = LocalWaColors.current
    // Remembered once, so the rows builder keyed on it is not rebuilt on every recomposition.
    val formatter = remember { Formatter() }
    // Rebuilt only when onOpen changes; a new onOpen therefore also rebuilds the rows below, which
    // list this function as a key.
    val function = remember(onOpen) { { chat: ChatRef, message: Message -> DeletedScreenOpen(onOpen, chat, message)() } }
    // The rows builder is rebuilt whenever any key changes, including the theme colors.
    val rows = remember(model, colors, function, formatter) { MainShellLambda23(model, colors, function, formatter, 11) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The builder adds its items to this column's LazyListScope.
        rows(this)
    }
}
