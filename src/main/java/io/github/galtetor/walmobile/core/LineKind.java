/*
 * Four line kinds; unlike the other enums here, not marked serializable.
 */
package io.github.galtetor.walmobile.core;

public enum LineKind {
    P,
    Quote,
    Bullet,
    Number;

}
