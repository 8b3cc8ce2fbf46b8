/*
 * Chat kinds, serializable through ChatKindSerializer, which is looked up on first request and
 * shared by Companion.serializer() and the static serializer().
 */
package io.github.galtetor.walmobile.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable
public enum ChatKind {
    User,
    Group,
    Broadcast,
    Status,
    Newsletter;

    public static final ChatKind$Companion Companion = new ChatKind$Companion();
    public static final Lazy serializerDelegate;

    static {
        // PUBLICATION lets racing threads each run the initializer, but all see the first stored
        // value; every run yields the same INSTANCE anyway.
        serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> ChatKindSerializer.INSTANCE);
    }

    /** The serializer, as Kotlin callers ask for it ({@code ChatKind.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<ChatKind> serializer() {
        return (KSerializer<ChatKind>) serializerDelegate.getValue();
    }
}
