/*
 * Captures a number setting's range, value, save callback and text state so invoke() can later
 * hand them to commitNumberSetting.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.ranges.IntRange

internal class NumberSettingCommit(private val range: IntRange, private val value: Int, private val onSave: (Int) -> Unit, private val text: MutableState<String>) {

    /**
     * Without the operator modifier, callers must write invoke() by name rather than calling the
     * instance like a function.
     */
    fun invoke() {
        commitNumberSetting(range, value, onSave, text)
    }
}
