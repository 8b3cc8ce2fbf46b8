package io.github.galtetor.walmobile.core;

import io.github.galtetor.walmobile.ui.LocalsKt$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;
import kotlin.ResultKt;

import kotlinx.serialization.Serializable;

@Serializable
public enum WaState {
    Idle, Starting, Qr, Authenticating, Syncing, Ready, Disconnected, Error;
    
    public static final WaState$Companion Companion = new WaState$Companion();
    /**
     * Built on first access. With PUBLICATION, racing threads may each run the initializer, but
     * all of them use the first value published.
     */
    public static final Lazy $cachedSerializer$delegate = ResultKt.lazy(LazyThreadSafetyMode.PUBLICATION, new LocalsKt$$ExternalSyntheticLambda0((byte) 18));
    WaState() {
        
    }
}
