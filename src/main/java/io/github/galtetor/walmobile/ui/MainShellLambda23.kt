/*
 * Bundles several small UI callbacks into one Function1 whose branch is chosen by classId, with up
 * to four captured values held in arg0 to arg3. The secondary constructors fix the order those
 * values are stored in, and each branch of invoke casts them back to the types it expects, so a
 * constructor and its branch must agree on slot order. Branches react to a picked Uri, a
 * permission result, an emoji or a toggle, or add rows to a LazyListScope, and each returns Unit.
 */
package io.github.galtetor.walmobile.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.ChatRef
import io.github.galtetor.walmobile.core.ChatSummary
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.engine.EnqueueTask
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.media.VoiceRecorder
import io.github.galtetor.walmobile.ui.components.attachPicked
import io.github.galtetor.walmobile.ui.components.startRecording
import io.github.galtetor.walmobile.ui.screens.AsyncOp
import io.github.galtetor.walmobile.ui.screens.ChatViewModel
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel
import io.github.galtetor.walmobile.ui.screens.PagesItemContent
import io.github.galtetor.walmobile.ui.screens.item
import io.github.galtetor.walmobile.ui.screens.chatRows
import io.github.galtetor.walmobile.ui.screens.deletedHeaderItem
import io.github.galtetor.walmobile.ui.screens.deletedItems
import io.github.galtetor.walmobile.ui.screens.deletedLoadingItem
import io.github.galtetor.walmobile.ui.screens.noDeletedItem
import io.github.galtetor.walmobile.ui.screens.noResultsItem
import io.github.galtetor.walmobile.ui.screens.searchHitRows
import io.github.galtetor.walmobile.ui.screens.toggleUnlock
import io.github.galtetor.walmobile.ui.theme.WaColors
import java.util.ArrayList
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainShellLambda23 : Function1<Any?, Any?> {
    /**
     * Selects the branch of invoke: ids 0, 6, 7, 8, 9, 10 and 11 have their own branches, and
     * every other id, such as the 12 passed by the AsyncOp constructor, falls to the last one.
     */
    val classId: Byte
    /**
     * The four slots are untyped, so a wrong order at construction only shows up as a
     * ClassCastException when invoke runs.
     */
    val arg0: Any?
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?

    constructor(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) : this(state1, state, context, state2, 6)

    /**
     * Puts the scope first and the model last, matching the casts in branch 9.
     */
    constructor(sender: LocalSender, message: Message, scope: CoroutineScope, model: ChatViewModel) : this(scope, sender, message, model, 9)

    /**
     * Id 12 has no branch of its own, so callbacks built here run the final else branch.
     */
    constructor(op: AsyncOp, context: Context, graph: AppGraph, state: MutableState<*>) : this(op, state, context, graph, 12)

    /**
     * Ids 0, 7, 8, 10 and 11 can only be built through this constructor, with the slots already in
     * the order their branch casts them.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, o3: Any?, b: Byte) {
        classId = b
        arg0 = o
        arg1 = o1
        arg2 = o2
        arg3 = o3
    }

    override fun invoke(o: Any?): Any? {
        val unit = Unit
        // o2 holds arg3 and o3 holds arg2, so the numbers in these local names do not match the
        // fields they come from.
        val o1 = arg1
        val o2 = arg3
        val o3 = arg2
        val o4 = arg0
        when (classId.toInt()) {
            0 -> {
                val scope = o4 as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<Message?>
                val context = o3 as Context
                val session = o2 as Session
                val uri = o as Uri?
                val value = state.value
                state.value = null
                if (uri != null && value != null) {
                    // Saving runs in the launched coroutine, so the callback returns before the
                    // media is written.
                    scope.launch { saveMessageMedia(context, session, value, uri) }
                }
                return unit
            }

            6 -> {
                val context = o3 as Context
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<String?>
                @Suppress("UNCHECKED_CAST")
                val state1 = (o4) as MutableState<OutgoingFile?>
                @Suppress("UNCHECKED_CAST")
                val state2 = (o2) as MutableState<Boolean?>
                val uri = o as Uri?
                // The composer takes the file as its attachment, or shows why it cannot be sent.
                @Suppress("UNCHECKED_CAST")
                attachPicked(context, state, state1, state2 as MutableState<Boolean>, uri)
                return unit
            }

            7 -> {
                val recorder = o4 as VoiceRecorder
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<String?>
                val state1 = o3 as MutableLongState
                @Suppress("UNCHECKED_CAST")
                val state2 = (o2) as MutableState<Boolean?>

                @Suppress("UNCHECKED_CAST")
                if (o as Boolean) startRecording(recorder, state, state1, state2 as MutableState<Boolean>)
                else state.value = "Microphone access was refused."
                return unit
            }

            8 -> {
                val list = o4 as List<*>
                val model = o1 as ChatViewModel
                val colors = o3 as WaColors
                val formatter = o2 as Formatter
                val content = o as LazyListScope
                // An empty result list adds the no-results row, and the code still goes on to add
                // an empty hit interval after it.
                if (list.isEmpty())
                    content.item(
                        content = noResultsItem
                    )
                val set = HashSet<Any?>()
                // Keeps only the first hit of each message.
                val hits = list.filterTo(ArrayList()) {
                    set.add((it as SearchHit).message.id)
                }
                // One interval covers all deduplicated hits, and its size must equal hits.size.
                @Suppress("UNCHECKED_CAST")
                content.searchHitRows(hits as List<SearchHit>, model, colors, formatter)
                return unit
            }

            9 -> {
                val sender = o1 as LocalSender
                val message = o3 as Message
                val scope = o4 as CoroutineScope
                val model = o2 as ChatViewModel
                val emoji = o as String
                // The emoji is queued as a task for this message, with the null and 2 arguments
                // passed as they stand.
                val task = EnqueueTask(
                    sender, message,
                    emoji, null, 2
                )
                // act runs inside the launched coroutine, so the click handler returns at once.
                scope.launch { model.act(task) }
                return unit
            }

            10 -> {
                val list = o4 as ArrayList<*>
                val s = o1 as String?
                val formatter = o3 as Formatter
                val function = o2 as Function1<*, *>
                val content = o as LazyListScope
                @Suppress("UNCHECKED_CAST")
                content.chatRows(list as List<ChatSummary>, s, formatter) { (function as (String) -> Any?)(it) }
                return unit
            }

            11 -> {
                val model = o4 as DeletedViewModel
                val colors = o1 as WaColors
                val function = o3 as Function2<*, *, *>
                val formatter = o2 as Formatter
                val content = o as LazyListScope
                // Rows are added in call order, so the header always comes first, followed by the
                // PagesItemContent row built with 0.
                content.item(content = deletedHeaderItem)
                val errorItem = PagesItemContent(model, 0)
                content.item(content = errorItem)
                val items = model.items
                // A null list shows the loading row and an empty list shows the nothing-deleted
                // row; only a non-empty list adds message rows.
                if (items == null) content.item(
                    content = deletedLoadingItem
                )
                else if (items.isEmpty()) content.item(
                    content = noDeletedItem
                )
                else {
                    @Suppress("UNCHECKED_CAST")
                    content.deletedItems(items, colors, formatter, function as (ChatRef, Message) -> Unit)
                    // The load-more row comes after the message rows and is added only while
                    // model.next is set.
                    if (model.next != null) {
                        val loadMoreItem = PagesItemContent(model, 1)
                        content.item(content = loadMoreItem)
                    }
                }
                return unit
            }

            else -> {
                val op = o4 as AsyncOp
                val context = o3 as Context
                val graph = o2 as AppGraph
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<Boolean>
                val booleanValue = o as Boolean
                // The confirmation text follows the new value, so true gives the on message, and
                // the toggle itself runs inside op.run.
                op.run(
                    if (booleanValue) "Fingerprint unlock is on."
                    else "Fingerprint unlock is off.",
                ) { toggleUnlock(booleanValue, context, graph, state) }
                return unit
            }
        }
    }
}
