package io.github.galtetor.walmobile.engine

/** Order in which sync passes walk the chats. */
object Gaps {
    /**
     * As WhatsApp lists them: pinned chats first, then the most recently active (a missing
     * timestamp counts as oldest), ties by id so the order is stable.
     */
    val chatPriority: Comparator<ChatLite> =
        compareByDescending<ChatLite> { it.pinned }
            .thenByDescending { it.timestamp ?: Long.MIN_VALUE }
            .thenBy { it.id }
}
