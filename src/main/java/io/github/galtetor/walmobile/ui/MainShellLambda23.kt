package io.github.galtetor.walmobile.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.ForEachGestureKt
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.`LazyListScrollScopeKt$LazyLayoutScrollScope$1`
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.material3.`SliderState$drag$2`
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.`FocusOwnerImpl$$ExternalSyntheticLambda1`
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import androidx.compose.ui.window.`AndroidPopup_androidKt$SimpleStack$1$1$3`
import androidx.emoji2.text.EmojiProcessor
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.internal.NavControllerImpl
import androidx.navigation.internal.`NavControllerImpl$$ExternalSyntheticLambda1`
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.SearchHit
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.engine.EnqueueTask
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.media.VoiceRecorder
import io.github.galtetor.walmobile.security.IndexedListLambda
import io.github.galtetor.walmobile.ui.components.ComposerKt
import io.github.galtetor.walmobile.ui.screens.AsyncOp
import io.github.galtetor.walmobile.ui.screens.ChatViewModel
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel
import io.github.galtetor.walmobile.ui.screens.ListItemsContent
import io.github.galtetor.walmobile.ui.screens.PagesItemContent
import io.github.galtetor.walmobile.ui.screens.PagesKt
import io.github.galtetor.walmobile.ui.screens.RetryMediaContinuation
import io.github.galtetor.walmobile.ui.screens.UnlockToggleTask
import io.github.galtetor.walmobile.ui.theme.WaColors
import java.util.ArrayList
import java.util.HashSet
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlin.time.`InstantKt$$ExternalSyntheticLambda0`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

    constructor(state: MutableState<*>, transition: InfiniteTransition, ref: Ref.FloatRef, scope: CoroutineScope) : this(scope, state, transition, ref, 1)

    /**
     * The delegating call reorders the arguments on purpose. invoke reads arg0 as o4, arg1 as o1,
     * arg2 as o3 and arg3 as o2, so each constructor's order must match the casts in its branch.
     */
    constructor(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>) : this(state1, state, context, state2, 6)

    constructor(sender: LocalSender, message: Message, scope: CoroutineScope, model: ChatViewModel) : this(scope, sender, message, model, 9)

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
            0 -> {
                val scope = o4 as CoroutineScope
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<Message?>
                val context = o3 as Context
                val session = o2 as Session
                val uri = o as Uri?
                val value = state.value
                // The pending message is taken and cleared even when no Uri came back, so a
                // cancelled pick drops it.
                state.value = null
                if (uri != null && value != null) {
                    // Runs only with both a picked Uri and a pending message.
                    scope.launch(block = RetryMediaContinuation(context, session, value, uri, null, 9.toByte()))
                }
                return unit
            }

            1 -> {
                @Suppress("UNCHECKED_CAST")
                val state = o1 as MutableState<State<Number>?>
                val transition = o3 as InfiniteTransition
                val ref = o2 as Ref.FloatRef
                val scope = o4 as CoroutineScope
                // The argument is the frame time in nanoseconds. A non-null value in state
                // overrides it as the clock.
                val long = (o as Long)
                val value = state.value
                val l = value?.value?.toLong() ?: long
                val longValue = transition.startTimeNanos
                val transitionAnimationStates = transition._animations
                // Long.MIN_VALUE marks a transition that has not started. A changed duration scale
                // also restarts it from this frame, and every animation starts fresh.
                if (longValue == Long.MIN_VALUE || ref.element != ArcSplineKt.getDurationScale(scope.coroutineContext)) {
                    transition.startTimeNanos = long
                    val content = transitionAnimationStates.content
                    val size = transitionAnimationStates.size
                    for (i in 0 until size) {
                        val state1 = content[i] as InfiniteTransition.TransitionAnimationState<*, *>
                        state1.startOnTheNextFrame = true
                    }
                    ref.element = ArcSplineKt.getDurationScale(scope.coroutineContext)
                }
                val element = ref.element
                if (element == 0.0f) {
                    // With a zero duration scale every animation jumps straight to its target.
                    val content = transitionAnimationStates.content
                    val size = transitionAnimationStates.size
                    for (i in 0 until size) {
                        @Suppress("UNCHECKED_CAST")
                        val state1 = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        state1.value = state1.animation.mutableTargetValue
                        state1.startOnTheNextFrame = true
                    }
                } else {
                    // Play time is wall time divided by the scale. For example, 100 ms elapsed at
                    // scale 0.5 gives 200 ms of play time.
                    val l1 = ((l - transition.startTimeNanos) / element).toLong()
                    val content = transitionAnimationStates.content
                    val size = transitionAnimationStates.size
                    var z = true
                    for (i in 0 until size) {
                        @Suppress("UNCHECKED_CAST")
                        val state1 = content[i] as InfiniteTransition.TransitionAnimationState<Any?, *>
                        var isFinished = state1.isFinished
                        if (!isFinished) {
                            transition.refreshChildNeeded = false
                            if (state1.startOnTheNextFrame) {
                                state1.startOnTheNextFrame = false
                                // A freshly started animation takes the current play time as its
                                // zero point, so l2 begins at 0.
                                state1.playTimeNanosOffset = l1
                            }
                            val l2 = l1 - state1.playTimeNanosOffset
                            val valueFromNanos = state1.animation.getValueFromNanos(l2)
                            state1.value = valueFromNanos
                            isFinished = state1.animation.isFinishedFromNanos(l2)
                            state1.isFinished = isFinished
                        }
                        if (!isFinished) {
                            z = false
                        }
                    }
                    // The transition stays running while any animation is unfinished. With no
                    // animations it reports not running.
                    transition.isRunning = !z
                }
                return unit
            }

            2 -> {
                val ref = o4 as Ref.FloatRef
                val o5 = o1 as `LazyListScrollScopeKt$LazyLayoutScrollScope$1`
                val ref1 = o3 as Ref.FloatRef
                val behavior = o2 as DefaultFlingBehavior
                @Suppress("UNCHECKED_CAST")
                val scope = o as AnimationScope<Float, AnimationVector1D>
                // The animation value is the total fling distance so far. Only the change since
                // the previous frame is scrolled.
                val f = (scope.value as Number).toFloat() - ref.element
                val scrollBy = o5.scrollBy(f)
                // ref always advances by the full delta, even when the list consumed less.
                ref.element = (scope.value as Number).toFloat()
                ref1.element = (scope.typeConverter.convertFromVector.invoke(scope.velocityVector) as Number).toFloat()
                // A shortfall of more than half a pixel means the list could not scroll further,
                // so the fling stops.
                if (Math.abs(f - scrollBy) > 0.5f) {
                    scope.cancelAnimation()
                }
                behavior.javaClass
                return unit
            }

            3 -> {
                val ref = o4 as Ref.FloatRef
                val logic = o1 as MouseWheelScrollingLogic
                val o5 = o3 as `ScrollingLogic$nestedScrollScope$1`
                val lambda1 = o2 as `NavControllerImpl$$ExternalSyntheticLambda1`
                val scope = o as AnimationScope<*, *>
                val f = (scope.value as Number).toFloat() - ref.element
                // Low deltas are neither dispatched nor added to ref, so they carry over into the
                // next frame's delta.
                if (!ForEachGestureKt.isLowScrollingDelta(f)) {
                    // The wheel animation stops when a noticeable part of the delta was not
                    // consumed.
                    if (!ForEachGestureKt.isLowScrollingDelta(f - logic.dispatchMouseWheelScroll(o5, f))) {
                        scope.cancelAnimation()
                        return unit
                    }
                    ref.element += f
                }
                // The predicate sees the accumulated scroll and can end the animation early.
                if ((lambda1.invoke(((ref.element))) as Boolean)) {
                    scope.cancelAnimation()
                }
                return unit
            }

            4 -> {
                val state = o4 as LegacyTextFieldState
                val service = o1 as TextInputService
                val value = o3 as TextFieldValue
                val options = o2 as ImeOptions
                val scope = o as DisposableEffectScope
                // An input session is started only while the field has focus. The dispose handle
                // is returned either way.
                if (state.hasFocus) {
                    val processor = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    val ref = Ref.ObjectRef<TextInputSession>()

                    // The callback gets the ref before the session exists. ref.element is filled
                    // once startInput has returned.
                    val lambda1 = `FocusOwnerImpl$$ExternalSyntheticLambda1`(processor, onValueChange, ref)
                    val platformTextInputService = service.platformTextInputService
                    platformTextInputService.startInput(value, options, lambda1, onImeActionPerformed)
                    val session = TextInputSession(service, platformTextInputService)
                    val atomicReference = service._currentInputSession
                    atomicReference.set(session)
                    ref.element = session
                    state.inputSession = session
                }
                return `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`()
            }

            5 -> {
                val ref = o4 as Ref.BooleanRef
                val impl = o1 as NavControllerImpl
                val destination = o3 as NavDestination
                val bundle = o2 as Bundle
                val entry = o as NavBackStackEntry
                // Records that an entry was pushed while this callback ran.
                ref.element = true
                impl.addEntryToBackStack(
                    destination, bundle, entry,
                    emptyList()
                )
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

            8 -> {
                val list = o4 as List<*>
                val model = o1 as ChatViewModel
                val colors = o3 as WaColors
                val formatter = o2 as Formatter
                val content = o as LazyListIntervalContent
                // An empty list shows the no-results row. The zero-size interval below adds
                // nothing.
                if (list.isEmpty())
                    content.item(
                        content = PagesKt.noResultsItem
                    )
                val set = HashSet<Any?>()
                // Keeps only the first hit of each message.
                val list1 = list.filterTo(ArrayList()) {
                    // HashSet.add is false for an id already seen, so later hits of a message are
                    // dropped in list order.
                    set.add((it as SearchHit).message.id)
                }
                val lambda1 = `InstantKt$$ExternalSyntheticLambda0`(7)
                val size = list1.size
                val o5 = `Latch$await$2$2`(lambda1, list1, 8)
                val o6 = `AndroidPopup_androidKt$SimpleStack$1$1$3`(list1, 2)
                val o7 = ListItemsContent(list1, model, colors, formatter)
                val impl = ComposableLambdaImpl(802480018, true, o7)
                val interval = EmojiProcessor(o5, o6, impl, 2)
                // One interval covers all deduplicated hits, and its size must equal list1.size.
                content.intervals.addInterval(size, interval)
                return unit
            }

            9 -> {
                val sender = o1 as LocalSender
                val message = o3 as Message
                val scope = o4 as CoroutineScope
                val model = o2 as ChatViewModel
                val s = o as String
                val o5 = EnqueueTask(
                    sender, message,
                    s, null, 2
                )
                scope.launch(block = `SliderState$drag$2`(o5, model, null, 28))
                return unit
            }

            10 -> {
                val list = o4 as ArrayList<*>
                val s = o1 as String
                val formatter = o3 as Formatter
                val function = o2 as Function1<*, *>
                val content = o as LazyListIntervalContent
                val lambda1 = `InstantKt$$ExternalSyntheticLambda0`(6)
                val size = list.size
                val o5 = `Latch$await$2$2`(lambda1, list, 7)
                val o6 = `AndroidPopup_androidKt$SimpleStack$1$1$3`(list, 1)
                val o7 = ListItemsContent(list, s, formatter, function)
                val impl = ComposableLambdaImpl(802480018, true, o7)
                val interval = EmojiProcessor(o5, o6, impl, 2)
                content.intervals.addInterval(size, interval)
                return unit
            }

            11 -> {
                val model = o4 as DeletedViewModel
                val colors = o1 as WaColors
                val function = o3 as Function2<*, *, *>
                val formatter = o2 as Formatter
                val content = o as LazyListIntervalContent
                content.item(content = PagesKt.deletedHeaderItem)
                val lambda1 = PagesItemContent(model, 0)
                content.item(content = ComposableLambdaImpl(-1283373511, true, lambda1))
                // null means the list is still loading, which differs from an empty list.
                val value = model.items as List<*>?
                if (value == null) content.item(
                    content = PagesKt.deletedLoadingItem
                )
                else if (value.isEmpty()) content.item(
                    content = PagesKt.noDeletedItem
                )
                else {
                    val lambda2 = `InstantKt$$ExternalSyntheticLambda0`(14)
                    val size = value.size
                    val o5 = `Latch$await$2$2`(lambda2, value, 9)
                    val o6 = IndexedListLambda(value, 7)
                    val o7 = ListItemsContent(value, colors, function, formatter, 3)
                    val impl = ComposableLambdaImpl(802480018, true, o7)
                    val interval = EmojiProcessor(o5, o6, impl, 2)
                    content.intervals.addInterval(size, interval)
                    // A trailing row is added only while model.next is non-null.
                    if (model.next != null) {
                        val lambda3 = PagesItemContent(model, 1)
                        content.item(content = ComposableLambdaImpl(-1917467554, true, lambda3))
                    }
                }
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
