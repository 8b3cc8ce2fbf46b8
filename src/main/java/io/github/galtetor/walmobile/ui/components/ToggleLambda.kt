/*
 * Wraps a (Boolean) -> Unit callback as a no-argument click handler that always reports the
 * negation of the checked value captured when it was built. For example, checked = true calls
 * onToggle(false).
 */
package io.github.galtetor.walmobile.ui.components

class ToggleLambda : () -> Unit {
  constructor(onToggle: (Boolean) -> Unit, checked: Boolean, variant: Byte) {
    this.variant = variant
    this.onToggle = onToggle
    this.checked = checked
  }

  val variant: Byte
  val checked: Boolean
  val onToggle: (Boolean) -> Unit

  override operator fun invoke() {
    // Both variants flip the current value
    when (variant.toInt()) {
      0 -> onToggle.invoke(!checked)
      else -> onToggle.invoke(!checked)
    }
  }
}
