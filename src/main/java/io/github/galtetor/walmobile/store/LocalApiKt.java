/*
 * Holds a shared regex that matches a run of one or more Unicode combining marks (category M).
 */
package io.github.galtetor.walmobile.store;

import kotlin.text.Regex;

public abstract class LocalApiKt {
    public static final Regex MARKS = new Regex("\\p{M}+");
}
