package io.github.galtetor.walmobile.engine

import kotlinx.serialization.Serializable

/** Contact details shown by the contacts screen. */
@Serializable
data class ContactInfo(
    val name: String? = null,
    val pushname: String? = null,
    val phone: String? = null,
    val isMe: Boolean = false,
    val isBusiness: Boolean = false,
)
