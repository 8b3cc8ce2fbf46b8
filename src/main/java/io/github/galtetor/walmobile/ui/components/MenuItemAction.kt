/*
 * Wraps a menu callback so that a click first runs onDismiss and then the action; every classId
 * branch does the same thing, in that order.
 */
package io.github.galtetor.walmobile.ui.components

class MenuItemAction(private val onDismiss: () -> Unit, private val action: () -> Unit, private val classId: Byte) :
    Function0<Unit> {
    override operator fun invoke() {
        val dismiss = this.onDismiss
        val action = this.action
        when (classId.toInt()) {
            0 -> {
                dismiss()
                action()
            }

            1 -> {
                dismiss()
                action()
            }
            else -> {
                dismiss()
                action()
            }
        }
    }
}
