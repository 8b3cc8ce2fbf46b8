/*
 * Converts OkResponse to and from a kotlinx.serialization structure with one optional boolean
 * element, "ok". Decoding records the elements that appeared in a bit mask and hands it to
 * OkResponse's constructor, so an absent key yields true. Encoding leaves ok out when it is true,
 * unless the format asks for defaults.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class OkResponseSerializer implements GeneratedSerializer {
    public static final OkResponseSerializer INSTANCE;
    private static final SerialDescriptor descriptor;

    static {
        INSTANCE = new OkResponseSerializer();
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("io.github.galtetor.walmobile.core.OkResponse", INSTANCE, 1);
        // The second argument marks the element optional, so input without "ok" still decodes.
        serialDescriptor.addElement("ok", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{BooleanSerializer.INSTANCE};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder compositeDecoder = decoder.beginStructure(serialDescriptor);
        // Bit 0 is set once ok is decoded; left at 0 it makes the constructor fall back to true.
        int seen = 0;
        boolean ok = false;
        while(true) {
            int index = compositeDecoder.decodeElementIndex(serialDescriptor);
            // -1 is the decoder's end-of-structure signal (CompositeDecoder.DECODE_DONE).
            if(index == -1) {
                break;
            }
            if(index == 0) {
                ok = compositeDecoder.decodeBooleanElement(serialDescriptor, 0);
                seen |= 1;
            }
            else {
                // Any index other than 0 goes to unknownField; the null return runs only if that
                // call comes back normally.
                SerializationKt.unknownField(index);
                return null;
            }
        }
        compositeDecoder.endStructure(serialDescriptor);
        return new OkResponse(seen, ok);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        OkResponse response = (OkResponse)value;
        boolean ok = response.ok;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder compositeEncoder = encoder.beginStructure(serialDescriptor);
        // For example, ok = true with defaults off writes an empty object, while ok = false is
        // always written, so decoding restores the same value either way.
        if(compositeEncoder.shouldEncodeElementDefault(serialDescriptor, 0) || !ok) {
            compositeEncoder.encodeBooleanElement(serialDescriptor, 0, ok);
        }
        compositeEncoder.endStructure(serialDescriptor);
    }
}
