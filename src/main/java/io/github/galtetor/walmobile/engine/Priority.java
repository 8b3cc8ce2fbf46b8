/*
 * Enum with two constants, Live and History.
 */
package io.github.galtetor.walmobile.engine;

public enum Priority {
    Live,
    History
}
