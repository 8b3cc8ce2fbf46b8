package io.github.galtetor.walmobile.core.wa

import kotlinx.serialization.Serializable

/**
 * Group invite metadata; only the group name is kept.
 */
@Serializable
data class InviteInfo(
    val groupName: String? = null,
)
