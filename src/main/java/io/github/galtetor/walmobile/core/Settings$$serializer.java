/*
 * Converts Settings to and from any kotlinx.serialization format as a five-element structure
 * (logStatus, downloadHistoryMedia, mediaMaxMb, historyPerChat, readReceipts) at indices 0 to 4.
 * Decoding accepts elements in any order the decoder yields. It records each element it sees as
 * one bit in a mask and hands that mask to the Settings mask constructor, which supplies defaults
 * for the rest. Encoding leaves out values equal to those same defaults. The static block builds
 * the descriptor whose element names and indices both directions share.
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
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class Settings$$serializer implements GeneratedSerializer {
   /**
    * Sole instance, created in the static block and returned by both Settings.serializer() and
    * Settings$Companion.
    */
   public static final Settings$$serializer INSTANCE;
   private static final SerialDescriptor descriptor;

   @Override
   public final KSerializer[] childSerializers() {
      // Array order must match the descriptor's element indices: index 2 and 3 are ints, the rest
      // booleans.
      BooleanSerializer booleanSerializer = BooleanSerializer.INSTANCE;
      return new KSerializer[] {booleanSerializer, booleanSerializer, IntSerializer.INSTANCE, IntSerializer.INSTANCE, booleanSerializer};
   }

   @Override
   public Object deserialize(Decoder decoder) {
      SerialDescriptor descriptor = getDescriptor();
      CompositeDecoder input = decoder.beginStructure(descriptor);
      // Element i sets bit 1 << i. For input holding only mediaMaxMb and readReceipts, mask ends
      // as 4 | 16 = 20, so logStatus, downloadHistoryMedia and historyPerChat get their defaults.
      int mask = 0;
      boolean shouldDecode = true;
      boolean logStatus = false;
      boolean downloadHistoryMedia = false;
      int mediaMaxMb = 0;
      int historyPerChat = 0;
      boolean readReceipts = false;

      while (shouldDecode) {
         // A return of -1 (CompositeDecoder.DECODE_DONE) means no elements remain and ends the
         // loop.
         int index = input.decodeElementIndex(descriptor);
         if (index != -1) {
            switch (index) {
                case 0:
                    logStatus = input.decodeBooleanElement(descriptor, 0);
                    mask |= 1;
                    break;
                case 1:
                    downloadHistoryMedia = input.decodeBooleanElement(descriptor, 1);
                    mask |= 2;
                    break;
                case 2:
                    mediaMaxMb = input.decodeIntElement(descriptor, 2);
                    mask |= 4;
                    break;
                case 3:
                    historyPerChat = input.decodeIntElement(descriptor, 3);
                    mask |= 8;
                    break;

                case 4:
                    readReceipts = input.decodeBooleanElement(descriptor, 4);
                    mask |= 16;
                    break;
                default:
                    SerializationKt.unknownField(index);
                    return null;
            }
         } else {
            shouldDecode = false;
         }
      }

      // Closes the structure opened by beginStructure before the object is built.
      input.endStructure(descriptor);
      return new Settings(
         mask,
         logStatus,
         downloadHistoryMedia,
         mediaMaxMb,
         historyPerChat,
         readReceipts
      );
   }

    @Override
   public SerialDescriptor getDescriptor() {
      return Settings$$serializer.descriptor;
   }


   @Override
   public void serialize(Encoder encoder, Object value) {
      Settings settings = (Settings) value;
      SerialDescriptor serialDesc = getDescriptor();
      CompositeEncoder output = encoder.beginStructure(serialDesc);
      // Values equal to their defaults are skipped unless the format asks for defaults.
      if (output.shouldEncodeElementDefault(serialDesc, 0) || !settings.logStatus) {
         output.encodeBooleanElement(serialDesc, 0, settings.logStatus);
      }
      if (output.shouldEncodeElementDefault(serialDesc, 1) || !settings.downloadHistoryMedia) {
         output.encodeBooleanElement(serialDesc, 1, settings.downloadHistoryMedia);
      }
      // With default formats, mediaMaxMb of 100 is omitted and 150 is written; either way a
      // decoder restores 100 when the element is absent.
      if (output.shouldEncodeElementDefault(serialDesc, 2) || settings.mediaMaxMb != 100) {
         output.encodeIntElement(serialDesc, 2, settings.mediaMaxMb);
      }
      if (output.shouldEncodeElementDefault(serialDesc, 3) || settings.historyPerChat != 200) {
         output.encodeIntElement(serialDesc, 3, settings.historyPerChat);
      }
      // The test is reversed from the first two booleans because readReceipts defaults to false,
      // so only true is written.
      if (output.shouldEncodeElementDefault(serialDesc, 4) || settings.readReceipts) {
         output.encodeBooleanElement(serialDesc, 4, settings.readReceipts);
      }
      output.endStructure(serialDesc);
   }

   static {
      Settings$$serializer serializer = new Settings$$serializer();
      INSTANCE = serializer;
      // The 5 is the element count. Each addElement passes true to mark the element optional, so
      // input may omit any of them.
      PluginGeneratedSerialDescriptor generatedDescriptor = new PluginGeneratedSerialDescriptor("io.github.galtetor.walmobile.core.Settings", (GeneratedSerializer)serializer, 5);
      generatedDescriptor.addElement("logStatus", true);
      generatedDescriptor.addElement("downloadHistoryMedia", true);
      generatedDescriptor.addElement("mediaMaxMb", true);
      generatedDescriptor.addElement("historyPerChat", true);
      generatedDescriptor.addElement("readReceipts", true);
      descriptor = generatedDescriptor;
   }
}
