package io.github.galtetor.walmobile.ui

/** Passes the captured [tab] to the tab click handler. */
internal class MainShellTabAction(
    private val tab: Tab,
    private val onTabClick: (Tab) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Hands back the tab this instance was built with.
        onTabClick(tab)
    }
}
