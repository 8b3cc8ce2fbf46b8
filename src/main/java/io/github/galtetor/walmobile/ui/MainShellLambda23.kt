package io.github.galtetor.walmobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.media.VoiceRecorder
import io.github.galtetor.walmobile.ui.components.ComposerKt
import io.github.galtetor.walmobile.ui.screens.AsyncOp
import io.github.galtetor.walmobile.ui.screens.UnlockToggleTask

/**
 * One callback object serving several unrelated call sites. classId picks the branch, and the
 * single argument means something different in each branch.
 */
class MainShellLambda23 : Function1<Any?, Any?> {
    val classId: Byte
    val arg0: Any?
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?

    /**
     * The delegating call reorders the arguments on purpose. invoke reads arg0 as o4, arg1 as o1,
     * arg2 as o3 and arg3 as o2, so each constructor's order must match the casts in its branch.
     */
    constructor(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) : this(state1, state, context, state2, 6)

    constructor(op: AsyncOp, context: Context, graph: AppGraph, state: MutableState<*>) : this(op, state, context, graph, 12)

    constructor(o: Any?, o1: Any?, o2: Any?, o3: Any?, b: Byte) {
        classId = b
        arg0 = o
        arg1 = o1
        arg2 = o2
        arg3 = o3
    }

    /**
     * Note the crossed names: o2 is arg3 and o3 is arg2. Any new branch has to cast them
     * accordingly.
     */
    override fun invoke(o: Any?): Any? {
        val unit = Unit
        val o1 = arg1
        val o2 = arg3
        val o3 = arg2
        val o4 = arg0
        when (classId.toInt()) {
            6 -> {
                val context = o3 as Context
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val state1 = (o4) as MutableState<OutgoingFile?>
                @Suppress("UNCHECKED_CAST")
                val state2 = (o2) as MutableState<Boolean?>
                val uri = o as Uri?
                if (uri != null) {
                    val contentResolver = context.contentResolver
                    // -1 stands for an unknown size. It passes the size limit below.
                    var l = -1L
                    var str: String? = null
                    try {
                        val query =
                            contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)
                        query?.use { cursor ->

                            if (cursor.moveToFirst()) {
                                str = cursor.getString(0)
                                // A provider may report no size; a null column keeps -1.
                                if (!cursor.isNull(1)) l = cursor.getLong(1)
                            }
                        }
                    } catch (e: Throwable) {
                        // Name and size stay unknown when the provider cannot be queried.
                    }
                    val type: String? = contentResolver.getType(uri)
                    // Falls back to the generic binary type when the provider gives none.
                    val s1 = type ?: "application/octet-stream"
                    val file1 = OutgoingFile(uri, str, s1, l)
                    // 67108864 is 64 × 1024 × 1024 bytes. A rejected file only sets the error, and
                    // any earlier selection stays.
                    if (l > 67108864L) state.value = "The file is too large (64 MB at most)."
                    else {
                        state.value = null
                        state1.value = file1
                        // True when the MIME type does not match PHOTO_OR_VIDEO.
                        state2.value = !ComposerKt.PHOTO_OR_VIDEO.matches(s1)
                    }
                }
                return unit
            }

            7 -> {
                val recorder = o4 as VoiceRecorder
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<String?>
                val state1 = o3 as ParcelableSnapshotMutableLongState
                @Suppress("UNCHECKED_CAST")
                val state2 = (o2) as MutableState<Boolean?>

                // The argument is the microphone permission result. Recording starts only when it
                // was granted.
                if (o as Boolean) ComposerKt.startRecording(recorder, state, state1, state2)
                else state.value = "Microphone access was refused."
                return unit
            }

            else -> {
                // classId 12 and any other unlisted value reach this branch.
                val op = o4 as AsyncOp
                val context = o3 as Context
                val graph = o2 as AppGraph
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<String?>
                val booleanValue = o as Boolean
                // The message shown depends on the requested state, not on the outcome of the
                // task.
                op.run(
                    if (booleanValue) "Fingerprint unlock is on."
                    else "Fingerprint unlock is off.",
                    block = UnlockToggleTask(booleanValue, context, graph, state, null)
                )
                return unit
            }
        }
    }
}
