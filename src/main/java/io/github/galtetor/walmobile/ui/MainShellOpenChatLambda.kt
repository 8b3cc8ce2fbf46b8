/*
 * Adapts a NavHostController into a (chatId, title) function that forwards both values to
 * openChat.
 */
package io.github.galtetor.walmobile.ui

import androidx.navigation.NavHostController

internal class MainShellOpenChatLambda(
    private val controller: NavHostController,
) : (String, String) -> Unit {
    override operator fun invoke(chatId: String, title: String) {
        openChat(controller, chatId, title)
    }
}
