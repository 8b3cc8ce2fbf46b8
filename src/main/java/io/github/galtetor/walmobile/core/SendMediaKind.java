package io.github.galtetor.walmobile.core;

import io.github.galtetor.walmobile.ui.LocalsKt$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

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
        // The serializer is built lazily once; PUBLICATION lets racing threads build copies, but
        // one value is kept.
        serializerDelegate = ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LocalsKt$$ExternalSyntheticLambda0((byte) 15));
    }
}
