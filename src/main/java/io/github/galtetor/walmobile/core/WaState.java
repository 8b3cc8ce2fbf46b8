/*
 * Enumerates connection states and exposes one serializer for them, read through a shared lazy
 * holder by both serializer methods.
 */
package io.github.galtetor.walmobile.core;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.LazyKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable
public enum WaState {
    Idle, Starting, Qr, Authenticating, Syncing, Ready, Disconnected, Error;
    
    public static final WaState$Companion Companion = new WaState$Companion();
    /**
     * PUBLICATION mode may run the initializer on several threads at once, but every caller
     * receives the first stored value.
     */
    public static final Lazy $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> WaStateSerializer.INSTANCE);
    WaState() {
        
    }

    /** The serializer, as Kotlin callers ask for it ({@code WaState.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<WaState> serializer() {
        return (KSerializer<WaState>) $cachedSerializer$delegate.getValue();
    }
}
