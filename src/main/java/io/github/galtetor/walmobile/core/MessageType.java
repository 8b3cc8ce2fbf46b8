/*
 * Message types, serializable through MessageTypeSerializer; the serializer is resolved lazily on
 * first request and the same object is handed out from both accessors.
 */
package io.github.galtetor.walmobile.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable
public enum MessageType {
    Chat,
    Image,
    Video,
    Gif,
    Audio,
    Ptt,
    Document,
    Sticker,
    Location,
    LiveLocation,
    Vcard,
    MultiVcard,
    Poll,
    CallLog,
    System,
    Revoked,
    Ciphertext,
    ViewOnce,
    Unknown;

    public static final MessageType$Companion Companion = new MessageType$Companion();
    public static final Lazy serializerDelegate;

    static {
        serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> MessageTypeSerializer.INSTANCE);
    }

    /** The serializer, as Kotlin callers ask for it ({@code MessageType.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<MessageType> serializer() {
        // The cast turns the raw Lazy value into a typed KSerializer for Java callers;
        // Companion.serializer() reads the same delegate, so both return one object.
        return (KSerializer<MessageType>) serializerDelegate.getValue();
    }
}
