package io.github.galtetor.walmobile.core;

import io.github.galtetor.walmobile.ui.LocalsKt$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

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
        // The serializer is created lazily on first use; with PUBLICATION, parallel first calls
        // may build extras, but all callers then see one value.
        serializerDelegate = ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LocalsKt$$ExternalSyntheticLambda0((byte) 11));
    }
}
