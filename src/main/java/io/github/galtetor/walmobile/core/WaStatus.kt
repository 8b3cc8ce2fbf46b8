@file:UseSerializers(WaStateSerializer::class)

package io.github.galtetor.walmobile.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** The engine's state and, when there is one, the text that explains it (an error, a hint). */
@Serializable
data class WaStatus(
    val state: WaState,
    val message: String? = null,
)
