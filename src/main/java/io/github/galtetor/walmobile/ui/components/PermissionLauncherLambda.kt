/*
 * Wraps an activity-result launcher as a no-argument click handler, so a composable can start a
 * file picker or a notification permission request just by calling it.
 */
package io.github.galtetor.walmobile.ui.components

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.Unit

/** Launches [launcher]: for [classId] 0 with any MIME type, otherwise with the notification permission on API 33+. */
class PermissionLauncherLambda(
    val launcher: ManagedActivityResultLauncher<String, *>,
    val classId: Byte,
) : Function0<Any?> {

    override fun invoke(): Any? {
        val unit = Unit
        return when (classId.toInt()) {
            0 -> {
                launcher.launch("*/*")
                unit
            }

            else -> {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                // versions nothing is launched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                unit
            }
        }
    }
}
