package io.github.galtetor.walmobile.ui

import kotlinx.serialization.Serializable

/** The chat list, the graph's start destination. */
@Serializable
data object ChatsRoute

/** The feed of messages deleted for everyone. */
@Serializable
data object DeletedRoute

/** The live WhatsApp Web page, borrowed from the engine. */
@Serializable
data object WaWebRoute

/** The settings page. */
@Serializable
data object SettingsRoute
