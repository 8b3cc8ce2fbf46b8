/*
 * Declares an empty class with no members, state or behaviour.
 */
package io.github.galtetor.walmobile.ui.screens

class BackgroundSectionPauseOrDispose
