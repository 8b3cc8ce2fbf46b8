/*
 * Builds a view model from the given session and ignores the CreationExtras: classId 0 gives a
 * DeletedViewModel, and any other value gives a ChatListViewModel.
 */
package io.github.galtetor.walmobile.ui

import androidx.lifecycle.viewmodel.CreationExtras
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel

class MainShellViewModelFactory(
    private val session: Session,
    private val classId: Byte,
) : (CreationExtras) -> Any {
    override fun invoke(args: CreationExtras) = when (classId.toInt()) {
        0 -> run { DeletedViewModel(session) }
        else -> run { ChatListViewModel(session) }
    }
}
