package io.github.galtetor.walmobile.ui

/** Calls [onSelect] with a fixed value chosen by [kind]: the WA Web tab, null or an empty string. */
internal class MainShellSelectAction(
    private val kind: Int,
    private val onSelect: (Nothing) -> Unit,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        // A (Nothing) -> Unit cannot be invoked; the unchecked cast lets any value through to the
        // handler.
        val handler = onSelect as (Any?) -> Unit
        when (kind) {
            0 -> handler(Tab.WaWeb)
            1 -> handler(null)
            else -> handler("")
        }
    }
}
