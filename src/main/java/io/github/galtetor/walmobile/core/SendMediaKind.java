/*
 * Four send kinds, serializable through SendMediaKindSerializer, which is resolved on first use
 * and shared by Companion.serializer() and the static serializer().
 */
package io.github.galtetor.walmobile.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable
public enum SendMediaKind {
    Auto,
    Document,
    Voice,
    Gif;

    public static final SendMediaKind$Companion Companion = new SendMediaKind$Companion();
    public static final Lazy serializerDelegate;

    static {
        serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> SendMediaKindSerializer.INSTANCE);
    }

    /** The serializer, as Kotlin callers ask for it ({@code SendMediaKind.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<SendMediaKind> serializer() {
        // The unchecked cast gives Java callers a typed KSerializer, since the Lazy field itself
        // is raw.
        return (KSerializer<SendMediaKind>) serializerDelegate.getValue();
    }
}
