/*
 * Returns the MediaStatus serializer from MediaStatus's lazily filled delegate.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;

public final class MediaStatus$Companion {
    public final KSerializer serializer() {
        return (KSerializer)MediaStatus.serializerDelegate.getValue();
    }
}
