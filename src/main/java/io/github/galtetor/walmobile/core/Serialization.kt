/*
 * Maps enum constants to lower snake-case names and uses those names as the element names of a
 * generic enum serializer. There is one serializer object per enum, which the model files register
 * with UseSerializers. Encoding writes the ordinal, and the format turns it into the element name
 * from the descriptor; decoding turns a name back into an index and then into a constant.
 */
package io.github.galtetor.walmobile.core

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stored name of an enum constant: its name in lower snake case, e.g. LiveLocation -> live_location. */
fun storedName(value: Enum<*>): String =
    value.name.replace(CAMEL_HUMP, "$1_$2").lowercase()

/**
 * Matches a lower-case letter followed by an upper-case one, so only that boundary gets an
 * underscore: LiveLocation becomes Live_Location, then live_location.
 */
private val CAMEL_HUMP = Regex("([a-z])([A-Z])")

/**
 * Serializer of an enum under its stored names (see [storedName]), as the database and the page
 * write them. An unknown name fails to decode.
 */
@OptIn(InternalSerializationApi::class)
open class StoredNameEnumSerializer<E : Enum<E>>(serialName: String, private val values: Array<E>) : KSerializer<E> {
    // Elements are added in ordinal order, so element i of the descriptor names values[i];
    // serialize and deserialize both rely on this.
    override val descriptor: SerialDescriptor = buildSerialDescriptor(serialName, SerialKind.ENUM) {
        for (value in values) {
            val name = storedName(value)
            element(name, buildSerialDescriptor("$serialName.$name", StructureKind.OBJECT))
        }
    }

    override fun serialize(encoder: Encoder, value: E) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): E {
        val index = decoder.decodeEnum(descriptor)
        // Turns any index the decoder yields that names no constant into a SerializationException.
        if (index !in values.indices) {
            throw SerializationException("$index is not a valid index for ${descriptor.serialName}")
        }
        return values[index]
    }
}

object ChatKindSerializer :
    StoredNameEnumSerializer<ChatKind>("io.github.galtetor.walmobile.core.ChatKind", ChatKind.values())

object MediaStatusSerializer :
    StoredNameEnumSerializer<MediaStatus>("io.github.galtetor.walmobile.core.MediaStatus", MediaStatus.values())

object MessageTypeSerializer :
    StoredNameEnumSerializer<MessageType>("io.github.galtetor.walmobile.core.MessageType", MessageType.values())

object SendMediaKindSerializer :
    StoredNameEnumSerializer<SendMediaKind>("io.github.galtetor.walmobile.core.SendMediaKind", SendMediaKind.values())

object WaStateSerializer :
    StoredNameEnumSerializer<WaState>("io.github.galtetor.walmobile.core.WaState", WaState.values())

/** Fails the decoding of a class serializer that met an element index it does not know. */
fun unknownField(index: Int) {
    throw SerializationException("An unknown field for index $index")
}
