package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.text.KeyboardActionRunner
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

/**
 * Variant 0 and the fallback tolerate a null action and return Unit, while 1 and 2 require one.
 */
class ActionLambda : (Any?) -> Any? {
  constructor(action: Function0<*>?, variant: Byte) {
    this.variant = variant
    this.action = action
  }

  // 1 and 2 compute an offset for a density, the others run a keyboard action
  val variant: Byte
  val action: Function0<*>?

  override fun invoke(arg: Any?): Any? {
    when (variant.toInt()) {
      0 -> {
        // A wrong argument type throws ClassCastException before the action runs.
        arg as KeyboardActionRunner
        if (action != null) {
          action.invoke()
        }
        return Unit
      }
      1 -> {
        arg as Density
        // A null action throws NullPointerException, and a non-Offset result throws
        // ClassCastException.
        return action!!.invoke() as Offset
      }
      2 -> {
        arg as Density
        return action!!.invoke() as Offset
      }
      else -> {
        arg as KeyboardActionRunner
        if (action != null) {
          action.invoke()
        }
        return Unit
      }
    }
  }
}
