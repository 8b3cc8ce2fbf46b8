/*
 * Returns the ChatKind serializer held by ChatKind's lazy delegate.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;

public final class ChatKind$Companion {
    public final KSerializer serializer() {
        return (KSerializer)ChatKind.serializerDelegate.getValue();
    }
}
