/*
 * The four states a vault can be in, with no behavior attached.
 */
package io.github.galtetor.walmobile.security;

public enum VaultState {
    Loading,
    NoOwner,
    Locked,
    Unlocked;

    VaultState() {
    }
}
