/*
 * Typed, serializable navigation destination that carries the search query, which defaults to
 * empty.
 */
package io.github.galtetor.walmobile.ui

import kotlinx.serialization.Serializable

@Serializable
data class SearchRoute(
    val q: String = "",
)
