package io.github.galtetor.walmobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** A small monospaced line of [text] in the theme's text colour. */
internal fun monoText(text: String): @Composable () -> Unit = {
    Text(
        text,
        color = LocalWaColors.current.text,
        style = WaType.mono.copy(fontSize = 10.sp, lineHeight = 13.sp),
    )
}
