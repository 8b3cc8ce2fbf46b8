package io.github.galtetor.walmobile.core;

import coil3.disk.UtilsKt$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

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
        // The serializer is built on first use; under PUBLICATION, racing threads may build it,
        // but only one value is kept.
        serializerDelegate = ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new UtilsKt$$ExternalSyntheticLambda0((byte) 28));
    }
}
