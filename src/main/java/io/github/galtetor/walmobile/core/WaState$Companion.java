/*
 * Gives companion-style callers the WaState serializer, created once through WaState's lazy
 * holder.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;

public final class WaState$Companion {
    public final kotlinx.serialization.KSerializer<WaState> serializer() {
        return (KSerializer<WaState>) WaState.$cachedSerializer$delegate.getValue();
    }
    
    
}
