/*
 * Returns the OkResponse serializer singleton directly, with no lazy delegate.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;

public final class OkResponse$Companion {
    public final KSerializer serializer() {
        return OkResponseSerializer.INSTANCE;
    }
}
