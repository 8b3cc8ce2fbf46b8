package io.github.galtetor.walmobile.core.wa

import io.github.galtetor.walmobile.core.CallLogInfo
import io.github.galtetor.walmobile.core.LocationInfo
import io.github.galtetor.walmobile.core.PollInfo
import io.github.galtetor.walmobile.core.VcardInfo
import kotlinx.serialization.Serializable

/**
 * Metadados opcionais de uma mensagem, serializados num único objeto. null = sem dados.
 */
@Serializable
data class MessageMeta(
    val quoted: QuotedInfo? = null,
    val location: LocationInfo? = null,
    val vcards: List<VcardInfo>? = null,
    val poll: PollInfo? = null,
    val call: CallLogInfo? = null,
    val mentions: List<String>? = null,
    val system: SystemInfo? = null,
    val rawType: String? = null,
    val invite: InviteInfo? = null,
    val forwardingScore: Double? = null,
)
