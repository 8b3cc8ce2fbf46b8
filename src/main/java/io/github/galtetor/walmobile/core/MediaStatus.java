package io.github.galtetor.walmobile.core;

import io.github.galtetor.walmobile.ui.LocalsKt$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

import kotlinx.serialization.Serializable;

@Serializable
public enum MediaStatus {
    None,
    Pending,
    Downloaded,
    Failed,
    TooLarge,
    Skipped,
    ViewOnce,
    Unavailable;

    public static final MediaStatus$Companion Companion = new MediaStatus$Companion();
    public static final Lazy serializerDelegate;

    static {
        // The serializer is created lazily once; under PUBLICATION, concurrent first calls may
        // each build one, and a single result is kept.
        serializerDelegate = ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LocalsKt$$ExternalSyntheticLambda0((byte) 4));
    }
}
