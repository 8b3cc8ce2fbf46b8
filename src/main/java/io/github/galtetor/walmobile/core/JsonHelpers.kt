/*
 * Gives typed, null-tolerant access to the page's JSON objects by passing each key lookup to the
 * coercion functions in core.wa, and builds op argument objects from Kotlin values. Every reader
 * accepts a null object, so lookups on nested objects can be chained through obj without null
 * checks.
 */
package io.github.galtetor.walmobile.core

import io.github.galtetor.walmobile.core.wa.truthy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import io.github.galtetor.walmobile.core.wa.num as numOf
import io.github.galtetor.walmobile.core.wa.str as strOf

// Readers of the page's JSON objects by key, with the page's JavaScript coercions (see core.wa),
// and the builder of an op's arguments.

/** The app's Json for the page's objects and the stored meta: keys the app does not read are skipped. */
val WaJson: Json get() = ModelsKt.WaJson

/** The non-empty string under [key], else null. */
fun str(o: JsonObject?, key: String): String? = strOf(o?.get(key))

/** The number under [key] (a numeric string counts), else null. */
fun num(o: JsonObject?, key: String): Double? = numOf(o?.get(key))

/** Whether the value under [key] is truthy; a missing key is false. */
fun bool(o: JsonObject?, key: String): Boolean = truthy(o?.get(key))

/** The object under [key], else null. */
fun obj(o: JsonObject?, key: String): JsonObject? = o?.get(key) as? JsonObject

/**
 * JvmName keeps these extensions from clashing on the JVM with the top-level str and num, which
 * take the same parameter types.
 */
@JvmName("strOfObject")
fun JsonObject.str(key: String): String? = str(this, key)

@JvmName("numOfObject")
fun JsonObject.num(key: String): Double? = num(this, key)

/** An op's arguments: strings, numbers, booleans, JSON values and nulls by name. */
fun args(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (key, value) -> key to jsonOf(value) })

/**
 * Only null, JSON elements, strings, numbers and booleans map; any other type throws while the op
 * is built. For example, args("limit" to 50, "q" to null) gives {"limit":50,"q":null}.
 */
private fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> throw IllegalArgumentException("Not a JSON value: ${value::class.java.name}")
}
