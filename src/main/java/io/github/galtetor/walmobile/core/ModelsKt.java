package io.github.galtetor.walmobile.core;

import androidx.navigation.Navigator$$ExternalSyntheticLambda2;

import coil3.util.UtilsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonImpl;

public abstract class ModelsKt {
    public static final JsonImpl WaJson;

    static {
        // The shared Json instance, built from Json.Default with the given builder.
        WaJson = UtilsKt.Json(Json.Default, new Navigator$$ExternalSyntheticLambda2((byte) 28));
    }
}
