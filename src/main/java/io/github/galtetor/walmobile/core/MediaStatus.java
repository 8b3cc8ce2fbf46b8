/*
 * Eight media states, serializable through MediaStatusSerializer, which is fetched once on demand
 * and shared by Companion.serializer() and the static serializer().
 */
package io.github.galtetor.walmobile.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

import kotlinx.serialization.KSerializer;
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
        // The lambda runs only on the first getValue call, so enum class initialization does not
        // touch the serializer object.
        serializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> MediaStatusSerializer.INSTANCE);
    }

    /** The serializer, as Kotlin callers ask for it ({@code MediaStatus.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<MediaStatus> serializer() {
        return (KSerializer<MediaStatus>) serializerDelegate.getValue();
    }
}
