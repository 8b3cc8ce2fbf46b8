/*
 * A reply holding one boolean, ok, which defaults to true. OkResponseSerializer builds it through
 * the two-argument constructor, passing a bit mask of the fields it saw.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

@Serializable
public final class OkResponse {
    public static final OkResponse$Companion Companion;
    public final boolean ok;

    static {
        Companion = new OkResponse$Companion();
    }

    /**
     * Bit 0 of seen0 tells whether ok was read: seen0 = 0 gives ok = true whatever the second
     * argument is, while seen0 = 1 keeps the value passed.
     */
    public OkResponse(int seen0, boolean ok) {
        // A missing "ok" field defaults to true
        if((seen0 & 1) == 0) {
            this.ok = true;
            return;
        }
        this.ok = ok;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        // Equality and hashing use only ok, so two replies with the same flag are interchangeable.
        return other instanceof OkResponse ? this.ok == ((OkResponse)other).ok : false;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.ok);
    }

    @Override
    public final String toString() {
        return "OkResponse(ok=" + this.ok + ")";
    }

    /** The serializer, as Kotlin callers ask for it ({@code OkResponse.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<OkResponse> serializer() {
        return (KSerializer<OkResponse>) OkResponseSerializer.INSTANCE;
    }
}
