/*
 * Gives companion-style callers the shared Settings serializer instance.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;

public final class Settings$Companion {
   public final KSerializer serializer() {
      return Settings$$serializer.INSTANCE;
   }

}
