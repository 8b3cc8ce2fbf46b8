@file:UseSerializers(ChatKindSerializer::class)

package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** A reference to a chat by [id]; [name] and [kind] are optional. */
@Serializable
data class ChatRef(val id: String, val name: String = "", val kind: ChatKind = ChatKind.User)
