package io.github.galtetor.walmobile.core

/** Sender and avatar colours (ARGB), readable on light and dark backgrounds. */
private val SENDER_COLORS = intArrayOf(
    0xFF1F7AEC.toInt(),
    0xFFD6336C.toInt(),
    0xFF2B8A3E.toInt(),
    0xFFE8590C.toInt(),
    0xFF7048E8.toInt(),
    0xFF0C8599.toInt(),
    0xFFC2255C.toInt(),
    0xFF5C940D.toInt(),
    0xFFAE3EC9.toInt(),
    0xFFE67700.toInt(),
    0xFF1971C2.toInt(),
    0xFF099268.toInt(),
)

/** The colour (ARGB) of a sender or chat: the same [id] always gets the same colour. */
fun colorFor(id: String): Int = SENDER_COLORS[Math.floorMod(id.hashCode(), SENDER_COLORS.size)]
