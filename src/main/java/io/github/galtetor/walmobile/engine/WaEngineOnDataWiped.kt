package io.github.galtetor.walmobile.engine

/**
 * Both seen sets are emptied together, chats first.
 */
private suspend fun WaEngine.clearSeenOnDataWiped() { ingest.chatSeen.clear(); ingest.contactSeen.clear() }

/** Called after the local api wiped all logged data, so chats and contacts are written again. */
suspend fun WaEngine.onDataWiped() = clearSeenOnDataWiped()
