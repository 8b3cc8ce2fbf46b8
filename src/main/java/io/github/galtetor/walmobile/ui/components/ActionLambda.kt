package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.text.KeyboardActionScope

/**
 * Keyboard action of a text field: tolerates a null action and returns Unit.
 */
class ActionLambda : (Any?) -> Any? {
  constructor(action: Function0<*>?, variant: Byte) {
    this.variant = variant
    this.action = action
  }

  // Every variant runs the keyboard action
  val variant: Byte
  val action: Function0<*>?

  override fun invoke(arg: Any?): Any? {
    when (variant.toInt()) {
      0 -> {
        // A wrong argument type throws ClassCastException before the action runs.
        arg as KeyboardActionScope
        if (action != null) {
          action.invoke()
        }
        return Unit
      }
      else -> {
        arg as KeyboardActionScope
        if (action != null) {
          action.invoke()
        }
        return Unit
      }
    }
  }
}
