package io.github.galtetor.walmobile.ui

import androidx.compose.animation.core.`Transition$$ExternalSyntheticLambda2`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement.SpacedAligned
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.`BasicTextKt$$ExternalSyntheticLambda2`
import androidx.compose.material3.`SliderDefaults$$ExternalSyntheticLambda3`
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.ConstraintsKt
import androidx.compose.ui.unit.Density
import androidx.emoji2.text.EmojiProcessor
import androidx.media3.common.`Format$$ExternalSyntheticLambda0`
import androidx.navigation.serialization.`RouteSerializerKt$$ExternalSyntheticLambda1`

import io.github.galtetor.walmobile.core.AuditEntry
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ComponentsKt
import io.github.galtetor.walmobile.ui.components.MessageBubbleLambda19
import io.github.galtetor.walmobile.ui.screens.AsyncOp
import io.github.galtetor.walmobile.ui.screens.PagesKt
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

import java.util.ArrayList
import java.util.regex.Pattern

import kotlin.collections.CollectionsKt__IterablesKt
import kotlin.collections.EmptyMap
import kotlin.uuid.UuidKt


/**
 * Shared two-argument lambda; [classId] selects which body runs and the
 * meaning of the three captured values depends on it.
 */
class MainShellLambda37 : Function2<Any?, Any?, Any?> {
    /**
     * Any classId outside 0–12 runs the audit-log body in the final branch.
     */
    val classId: Byte
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(metaContent: ComposableLambdaImpl, content: ComposableLambdaImpl, density: Density) {
        classId = 10
        second = metaContent
        first = content
        third = density
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val id = classId
        val companion = Modifier.Companion
        val empty = Composer.Companion.Empty
        val constructor = LayoutNode.Companion.Constructor
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        val setModifier = ComposeUiNode.Companion.SetModifier
        val unit = Unit
        val secondCapture = second
        val thirdCapture = third
        val firstCapture = first
        // In the composable bodies, shouldExecute runs the body unless the changed flags equal 2
        // (nothing changed) and skipping is allowed; otherwise skipToGroupEnd keeps the previous
        // output.
        when (id.toInt()) {
            10 -> {
                // "meta" is measured unconstrained; "content" gets the meta width and is stacked vertically
                val meta = secondCapture as ComposableLambdaImpl
                val content = firstCapture as ComposableLambdaImpl
                val density = thirdCapture as Density
                val scope = p1 as SubcomposeMeasureScope
                val constraints = p2 as Constraints
                // Subcompose keys its slots by these ids, so "meta" and "content" must stay
                // distinct and the same on every measure.
                val metaMeasurables = scope.subcompose("meta", meta)
                val metaPlaceables = ArrayList<Any?>(CollectionsKt__IterablesKt.collectionSizeOrDefault(metaMeasurables, 10))
                for (measurable in metaMeasurables as Iterable<Measurable>) {
                    // Meta children get default constraints (min 0, max unbounded), so each takes
                    // its natural size whatever the parent allows.
                    metaPlaceables.add(measurable.measure_BRTryo0(ConstraintsKt.`Constraints$default`(0, 0, 0, 0, 15)))
                }
                val widthIterator = metaPlaceables.iterator()
                var widestMeta: Int?
                if (!widthIterator.hasNext()) {
                    widestMeta = null
                } else {
                    widestMeta = (widthIterator.next() as Placeable).width
                    while (widthIterator.hasNext()) {
                        val width = (widthIterator.next() as Placeable).width
                        if (widestMeta!!.compareTo(width) < 0) {
                            widestMeta = width
                        }
                    }
                }
                // With no meta children, both meta width and meta height are 0.
                val metaWidth = if (widestMeta == null) 0 else widestMeta.toInt()
                val heightIterator = metaPlaceables.iterator()
                var tallestMeta: Int?
                if (!heightIterator.hasNext()) {
                    tallestMeta = null
                } else {
                    tallestMeta = (heightIterator.next() as Placeable).height
                    while (heightIterator.hasNext()) {
                        val height = (heightIterator.next() as Placeable).height
                        if (tallestMeta!!.compareTo(height) < 0) {
                            tallestMeta = height
                        }
                    }
                }
                val metaHeight = if (tallestMeta == null) 0 else tallestMeta.toInt()
                // Content is subcomposed only after meta is measured, because its composition
                // takes metaWidth.
                val contentLambda = `Transition$$ExternalSyntheticLambda2`(5.toByte(), metaWidth, content, density)
                val contentMeasurables = scope.subcompose("content", ComposableLambdaImpl(997616286, true, contentLambda))
                val contentPlaceables = ArrayList<Any?>(CollectionsKt__IterablesKt.collectionSizeOrDefault(contentMeasurables, 10))
                for (measurable in contentMeasurables as Iterable<Measurable>) {
                    // Only the minimum width is relaxed to 0; the content keeps the parent's
                    // maximum width and its height bounds.
                    contentPlaceables.add(measurable.measure_BRTryo0(Constraints.`copy_Zbe2FdA$default`(constraints.value, 0, 0, 0, 0, 14)))
                }
                val contentIterator = contentPlaceables.iterator()
                var widestContent: Int? = null
                if (contentIterator.hasNext()) {
                    var candidate = (contentIterator.next() as Placeable).width
                    // Each larger width restarts the outer loop, which records it. The loop ends
                    // holding the maximum, or null when there is no content.
                    outer@ while (true) {
                        widestContent = candidate
                        while (contentIterator.hasNext()) {
                            candidate = (contentIterator.next() as Placeable).width
                            if (widestContent!!.compareTo(candidate) < 0) {
                                continue@outer
                            }
                        }
                        break
                    }
                } else {
                    widestContent = null
                }
                // The width is the larger of the content and meta widths, capped at the parent's
                // maximum. Content 180 with meta 60 under a max of 300 gives 180; content 320
                // gives 300.
                val max = Math.max(if (widestContent == null) 0 else widestContent.toInt(), metaWidth)
                var layoutWidth = Constraints.getMaxWidth_impl(constraints.value)
                if (max <= layoutWidth) {
                    layoutWidth = max
                }
                val size = contentPlaceables.size
                var i = 0
                var totalHeight = 0
                while (i < size) {
                    val placeable = contentPlaceables[i]
                    i++
                    totalHeight += (placeable as Placeable).height
                }
                // Content heights are summed, because the children are stacked, and meta only
                // raises the total. Heights 40 and 20 with a meta of 16 give 60; no content with a
                // meta of 16 gives 16.
                val layoutHeight = Math.max(totalHeight, metaHeight)
                // The placement receives both placeable lists with the final layout size and the
                // meta size.
                val placement = MessageBubbleLambda19(contentPlaceables, metaPlaceables, layoutWidth, metaWidth, layoutHeight, metaHeight)
                return scope.layout(layoutWidth, layoutHeight, EmptyMap.INSTANCE, placement)
            }
            11 -> {
                val recoveryKey = firstCapture as String
                val onContinue = thirdCapture as Function0<Unit>
                val stored = secondCapture as MutableState<*>
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    PagesKt.RecoveryKeyBox(recoveryKey, composer, 0)
                    // The checkbox and the Continue button read the same state, so Continue is
                    // enabled only while the box is ticked.
                    val checked = stored.value as Boolean
                    // The change handler is created once per slot and always writes to the stored
                    // state.
                    var onCheckedChange = composer.rememberedValue()
                    if (onCheckedChange === empty) {
                        onCheckedChange = `BasicTextKt$$ExternalSyntheticLambda2`(stored, 18.toByte())
                        composer.updateRememberedValue(onCheckedChange)
                    }
                    ComponentsKt.CheckRow(432, 24, composer, null, "I have stored my recovery key somewhere safe", onCheckedChange as Function1<Boolean, Unit>, checked, false)
                    val continueEnabled = stored.value as Boolean
                    ComponentsKt.WaButton("Continue", onContinue, null, BtnStyle.Primary, continueEnabled, false, true, false, null, composer, 1575942, 420)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            12 -> {
                val op = firstCapture as AsyncOp
                val status = thirdCapture as WaStatus
                val processor = secondCapture as EmojiProcessor
                val composer = p1 as GapComposer
                val flags = p2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // The status row and the action row are separate FlowRows, so each wraps on
                    // its own. The error and ok notes always follow both rows.
                    OffsetKt.FlowRow(null, SpacedAligned(10.0f, true, `Format$$ExternalSyntheticLambda0`(4.toByte())), SpacedAligned(6.0f, true, `Format$$ExternalSyntheticLambda0`(4.toByte())), Alignment.Companion.CenterVertically, 0, 0, Expect_jvmKt.rememberComposableLambda(1318986482, `SliderDefaults$$ExternalSyntheticLambda3`(status, 10.toByte()), composer), composer, 1576368, 49)
                    OffsetKt.FlowRow(null, SpacedAligned(10.0f, true, `Format$$ExternalSyntheticLambda0`(4.toByte())), SpacedAligned(8.0f, true, `Format$$ExternalSyntheticLambda0`(4.toByte())), null, 0, 0, Expect_jvmKt.rememberComposableLambda(1010625001, `RouteSerializerKt$$ExternalSyntheticLambda1`(op, processor, 5.toByte()), composer), composer, 1573296, 57)
                    ComponentsKt.ErrorNote(op.error, null, composer, 0, 2)
                    ComponentsKt.OkNote(op.ok, null, composer, 0, 2)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                // audit log: spinner while loading, then one row per entry
                val state = firstCapture as MutableState<*>
                val colors = thirdCapture as WaColors
                val formatter = secondCapture as Formatter
                val composer = p1 as GapComposer
                val flags = p2 as Int
                val start = Alignment.Companion.Start
                val top = OffsetKt.Top
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // A null list means loading and shows the spinner. An empty list shows an
                    // empty scroll column, never the spinner.
                    val entries = state.value as List<*>?
                    if (entries == null) {
                        // The spinner and the list use different replace-group keys, so switching
                        // between them replaces the content instead of reusing it.
                        composer.startReplaceGroup(-1005860871)
                        ComponentsKt.Spinner__orJrPs(0.0f, null, composer, 0, 3)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1005803490)
                        // The list grows with its entries up to a height of 420 and scrolls beyond
                        // that.
                        val listModifier = ImageKt.`scroll$default`(SizeKt.`heightIn_VpY3zN4$default`(companion, 0.0f, 420.0f, 1), ImageKt.rememberScrollState(composer), true)
                        val listPolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
                        val listHash = composer.compositeKeyHashCode.hashCode()
                        val listLocals = composer.currentCompositionLocalScope()
                        val listMaterialized = AbsoluteAlignment.materializeModifier(composer, listModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, listPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, listLocals, setResolvedCompositionLocals)
                        Updater.set_impl(composer, listHash, setCompositeKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, listMaterialized, setModifier)
                        composer.startReplaceGroup(1437760866)
                        var i = 0
                        for (item in entries) {
                            val nextIndex = i + 1
                            // The index only turns negative after it wraps past Int.MAX_VALUE, and
                            // iteration stops there.
                            if (i < 0) {
                                UuidKt.throwIndexOverflow()
                                throw NullPointerException()
                            }
                            val entry = item as AuditEntry
                            // A divider goes only between rows, never above the first. Both paths
                            // open a replace group and close it at once, so each row keeps the
                            // same group shape.
                            if (i > 0) {
                                composer.startReplaceGroup(69470007)
                                ComponentsKt.Divider(null, composer, 0)
                            } else {
                                composer.startReplaceGroup(-2141388428)
                            }
                            composer.end(false)
                            // events matching this pattern are shown in the danger colour
                            val pattern = Pattern.compile("fail|wipe|disconnected|logout|lost")
                            val event = entry.event
                            val find = pattern.matcher(event).find()
                            val rowModifier = OffsetKt.`padding_VpY3zN4$default`(companion, 0.0f, 6.0f, 1)
                            val rowPolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
                            val rowHash = composer.compositeKeyHashCode.hashCode()
                            val rowLocals = composer.currentCompositionLocalScope()
                            val rowMaterialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(constructor)
                            } else {
                                composer.useNode()
                            }
                            Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                            Updater.set_impl(composer, rowLocals, setResolvedCompositionLocals)
                            Updater.set_impl(composer, rowHash, setCompositeKeyHash)
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, rowMaterialized, setModifier)
                            val eventLabel = entry.event
                            val style = WaType.small.merge(WaType.mono)
                            TextKt.Text_Nvy7gAk(eventLabel, null, if (find) colors.danger else colors.text, 0L, null, 0L, null, 0L, 0, false, 0, 0, style, composer, 0, 0, 131066)
                            val time = formatter.dateTime(entry.ts)
                            val detail = entry.detail
                            // This gives "time · detail", or just the time when detail is null.
                            ComponentsKt.MutedText_nW1ISZY(time + (if (detail == null) "" else " · " + detail), null, WaType.tiny, null, 0, composer, 0, 26)
                            composer.end(true)
                            i = nextIndex
                        }
                        // These three close, in order, the per-entry replace group, the list
                        // column, and the list replace group.
                        composer.end(false)
                        composer.end(true)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }

    /**
     * The parameters come in first, third, second order, and the Int argument is not stored.
     */
    constructor(firstValue: Any?, thirdValue: Any?, secondValue: Any?, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = secondValue
    }

    constructor(firstValue: Any?, thirdValue: Any?, secondValue: Any?, i: Int, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = secondValue
    }
}
