package io.github.galtetor.walmobile.core;

import kotlin.Unit;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public abstract class ModelsKt {
    public static final Json WaJson;

    static {
        // The shared Json instance, built from Json.Default with the given builder.
        WaJson = JsonKt.Json(Json.Default, builder -> {
            // The page's objects carry more keys than the app reads.
            builder.setIgnoreUnknownKeys(true);
            return Unit.INSTANCE;
        });
    }
}
