/*
 * Holds two captured values and a byte label, and on each invoke casts the captured values and the
 * argument to the types the label's branch expects, runs that branch and returns its result, which
 * is Unit for most branches. Branch 6 returns a Boolean, branch 13 an empty string, branches 14
 * and 16 a new ChainedLambda over the same captured pair, and branches 15, 17 and 20 a computed
 * value. Any label outside 0 to 28 falls to the last branch. A captured value or argument of the
 * wrong type makes the matching cast throw ClassCastException before the branch does any work.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

/**
 * Runs one of several lambda bodies, chosen by [label], on the two captured values.
 */
class LambdaDispatcher(val arg1: Any?, val arg2: Any?, val label: Byte) : Function1<Any?, Any?> {

    /**
     * The first parameter is not stored; the instance equals LambdaDispatcher(i, j, 19), so invoke
     * runs the branch that updates selection over the full text length.
     */
    constructor(vc: SelectionHelper, i: SelectionHolder, j: SelectionAnchors) : this(i, j, 19)
    /**
     * The casts at the top of each branch only narrow types for the lines after them. A nullable
     * cast such as Throwable? lets null through, but any value of another type still throws.
     */
    override fun invoke(o1: Any?): Any? {
        when (label.toInt()) {
            0 -> {
                o1 as Throwable?
                arg1 as androidx.compose.foundation.interaction.a
                arg2 as PendingInteraction
                arg1.c(arg2)
                return kotlin.Unit
            }

            1 -> {
                arg1 as ClickState
                arg2 as DeferredHolder
                o1 as ResultHolder
                // The handle is released and the field nulled, and the deferred is given Unit and
                // nulled, so a second call finds both fields null and the safe calls do nothing.
                arg1.pendingHandle?.release()
                arg1.pendingHandle = null
                arg2.deferred?.X(kotlin.Unit)
                arg2.deferred = null
                return kotlin.Unit
            }

            2 -> {
                arg1 as androidx.compose.ui.graphics.m
                arg2 as androidx.compose.ui.graphics.r
                o1 as DrawContentScope
                // The content is drawn before the extra drawing call, so that call's output paints
                // over the content.
                o1.drawContent()
                androidx.compose.ui.graphics.drawscope.b.k(o1, arg1, arg2, 0.0f, null, 60)
                return kotlin.Unit
            }

            3 -> {
                arg1 as TintState
                arg2 as androidx.compose.ui.graphics.r
                o1 as DrawContentScope
                o1.drawContent()
                androidx.compose.ui.graphics.drawscope.b.k(o1, arg1.path, arg2, 0f, null, 60)
                return kotlin.Unit
            }

            4 -> {
                arg1 as StateHandle
                arg2 as ValueSubscription
                o1 as Throwable?
                arg1.subscriptions.remove(arg2)
                return kotlin.Unit
            }

            5 -> {
                arg1 as TextLayoutHolder
                arg2 as BrushHolder
                o1 as DrawContentScope
                o1.drawContent()
                // The brush layer is drawn only while either state reads true. Both values are
                // cast to Boolean, so a state holding any other type throws here.
                if ((arg1.focusedState.getValue() as Boolean) || (arg1.pressedState.getValue() as Boolean)) {
                    androidx.compose.ui.graphics.drawscope.b.M(o1, arg2, 0L, 0L, 0f, null, 126)
                }
                return kotlin.Unit
            }

            6 -> {
                arg1 as TextFieldEditor
                o1 as androidx.compose.ui.text.b
                // Returns true only when the editor is enabled and not read-only, in which case
                // text is applied; otherwise it returns false and changes nothing.
                var flag = false
                if (!arg1.isReadOnly && arg1.isEnabled) {
                    val onImeActionPerformed = arg1.state.inputSession
                    // With an input session, the text goes through the edit applier as a
                    // finish-composing edit followed by a commit, so any composing region is
                    // closed before the insert. The session and the value listener then receive
                    // the same resulting value.
                    if (onImeActionPerformed != null) {
                        val spans = listOf<EditOperation>(
                            FinishComposingEdit(),
                            CommitTextEdit(o1, 1)
                        )
                        val z = arg1.state
                        val editApplier = z.editApplier
                        val onValueChange = z.onValueChange
                        val annotated = editApplier.applyEdits(spans)
                        onImeActionPerformed.updateState(null, annotated)
                        onValueChange.invoke(annotated)
                    } else {
                        // Without a session, the selected range is replaced directly. For example,
                        // text "abcd" with selection start 1, end 3 and inserted "X" becomes
                        // "aXd".
                        val value = arg1.value
                        val selection = value.selection
                        // The selection packs its start in the high 32 bits and its end in the low 32 bits.
                        val s = value.text.i.replaceRange(
                            (selection shr 32).toInt(),
                            (selection and 0xffffffffL).toInt(),
                            o1
                        ).toString()
                        // The cursor collapses to just after the inserted text. In the example,
                        // start 1 plus an insert of length 1 puts both ends at 2.
                        val start = (arg1.value.selection shr 32).toInt()
                        val end = o1.i.length + start
                        val range = TextRanges.range(end, end)
                        arg1.state.onValueChange.invoke(TextStyleSpan(s, range, 4))
                    }
                    flag = true
                }
                return flag
            }

            7 -> {
                arg1 as AwaitHolder
                arg2 as CancellableTask
                o1 as Throwable?
                if (o1 != null) {
                    // A CancellationException goes to v, and any other throwable goes to j0. A
                    // normal completion passes the holder's completed value to X.
                    if (o1 is CancellationException) {
                        arg2.v(o1)
                    } else {
                        arg2.j0(o1)
                    }
                } else {
                    arg2.X(arg1.completedValue())
                }
                return kotlin.Unit
            }

            8 -> {
                arg1 as Unsubscriber
                arg2 as CancellableTask
                o1 as Throwable?
                if (o1 != null) {
                    if (o1 is CancellationException) {
                        arg1.onCancelled()
                    } else {
                        arg1.onError(o1)
                    }
                } else {
                    arg1.onResult(arg2.I())
                }
                return kotlin.Unit
            }

            9 -> {
                arg1 as DragNode
                arg2 as ScrollController
                o1 as OffsetValue
                // The delta is passed to j with factor -1 when reverseDirection is set and 1
                // otherwise.
                val scope = if (arg2.reverseDirection) {
                    androidx.compose.ui.geometry.a.j(o1.delta, -1f)
                } else {
                    androidx.compose.ui.geometry.a.j(o1.delta, 1f)
                }
                // Take the packed offset component that lies along the scroll orientation.
                val axisBits = if (arg2.orientation === androidx.compose.foundation.gestures.Orientation.Vertical) {
                    scope and 0xffffffffL
                } else {
                    scope shr 32
                }
                val axisDelta = Float.fromBits(axisBits.toInt())
                arg1.dragLogic.onDelta.invoke(axisDelta)
                return kotlin.Unit
            }

            10 -> {
                arg1 as ObserverHolder
                arg2 as Observer
                o1 as Throwable?
                arg1.observers.remove(arg2)
                return kotlin.Unit
            }

            11 -> {
                arg1 as androidx.compose.foundation.interaction.a
                arg2 as Observer2
                o1 as Throwable?
                arg1.c(arg2)
                return kotlin.Unit
            }

            12 -> {
                arg1 as ViewHolder
                arg2 as PendingCallback
                o1 as Throwable?
                arg1.handler.removeCallbacks(arg2)
                return kotlin.Unit
            }

            13 -> {
                arg1 as Ref.IntRef
                arg2 as Ref.IntRef
                o1 as MatchResult
                // Across repeated matches, the first call records where the first match starts (-1
                // marks unset), and each call moves the end just past the latest match. For
                // matches at 2..4 and 7..8, the start ends as 2 and the end as 9. Each match
                // yields an empty string.
                if (arg1.element == -1) {
                    arg1.element = o1.range.first
                }
                arg2.element = o1.range.last + 1
                return ""
            }

            14 -> {
                arg1 as SourceHolder
                arg2 as Observer3
                o1 as androidx.compose.runtime.p
                // The observer is registered and the source marked active before a ChainedLambda
                // with label 2 over the same pair is returned.
                arg1.observers.add(arg2)
                arg1.activeState.setValue(true)
                return ChainedLambda(arg1, arg2, 2)
            }

            15 -> {
                arg1 as Function1<Any?, Any?>?
                arg2 as androidx.paging.compose.b
                o1 as Int
                // With no mapping function, every index yields a placeholder. Otherwise the item
                // at the index is mapped, and an index with no item also yields a placeholder.
                if (arg1 == null) {
                    return PlaceholderItem(o1)
                } else {
                    val item = (arg2.d.getValue() as ItemMap).get(o1)
                    return if (item != null) {
                        arg1.invoke(item)
                    } else {
                        PlaceholderItem(o1)
                    }
                }
            }

            16 -> {
                arg1 as SelectionResult
                arg2 as Any?
                o1 as androidx.compose.runtime.p
                // The key is added before a ChainedLambda with label 3 over the same pair is
                // returned.
                arg1.keys.add(arg2)
                return ChainedLambda(arg1, arg2, 3)
            }

            17 -> {
                arg1 as SelectionState
                arg2 as SelectionKey
                o1 as Map<Any, Any>
                return SelectionResult(arg1, o1, arg2)
            }

            18 -> {
                arg1 as List<Any>
                arg2 as ListHolder
                o1 as LayoutDrawer
                // When pairPlacements returns null, nothing is placed. Otherwise each pair's key
                // is placed, in list order, at the value from its function, or at
                // androidx.compose.ui.unit.c.b when the function is null.
                val helper = ListHelper.pairPlacements(arg1, arg2.items)
                if (helper != null) {
                    var i = 0
                    val size = helper.size
                    while (i < size) {
                        val pair = helper[i] as Pair<*, *>
                        val id = pair.component1() as LayoutKey
                        val function = pair.component2() as Function0<*>?
                        val bounds = if (function != null) {
                            (function.invoke() as androidx.compose.ui.unit.c).a
                        } else {
                            androidx.compose.ui.unit.c.b
                        }
                        LayoutDrawer.placeAtPosition(o1, id, bounds)
                        i++
                    }
                }
                return kotlin.Unit
            }

            19 -> {
                arg1 as SelectionHolder
                arg2 as SelectionAnchors
                o1 as TextLayoutInput
                // The range runs from 0 to the full text length, so the whole laid-out text is
                // passed to the update.
                SelectionHelper.update(arg1, arg2, o1, 0, o1.layout.input.text.i.length)
                return kotlin.Unit
            }

            20 -> {
                arg1 as androidx.paging.e
                arg2 as androidx.paging.e
                o1 as androidx.paging.b
                val value = androidx.paging.f.b(o1, arg1, arg2)
                return value
            }

            21 -> {
                arg1 as ZoomDrawer
                arg2 as LayoutKey
                o1 as LayoutDrawer
                // The offset function is called with the drawer itself. placeRelative is used when
                // rtlAware is set and place otherwise. Packed 0x0000000A00000014 gives x 10 and y
                // 20.
                val size = arg1.offset.invoke(o1) as androidx.compose.ui.unit.c
                // The offset packs x in the high 32 bits and y in the low 32 bits.
                if (arg1.rtlAware) {
                    LayoutDrawer.placeRelative(
                        o1,
                        arg2,
                        (size.a shr 32).toInt(),
                        (size.a and 0xffffffffL).toInt()
                    )
                } else {
                    LayoutDrawer.place(
                        o1,
                        arg2,
                        (size.a shr 32).toInt(),
                        (size.a and 0xffffffffL).toInt(),
                        null,
                        12
                    )
                }
                return kotlin.Unit
            }

            22 -> {
                arg1 as ScaleState
                arg2 as LayoutKey
                o1 as LayoutDrawer
                // This makes the same choice between relative and absolute placement, but x and y
                // are held as dimensions and rounded to whole pixels through the drawer.
                val z = arg1.rtlAware
                val v = arg1.x
                if (z) {
                    LayoutDrawer.placeRelativeAt(o1, arg2, o1.roundToPx(v), o1.roundToPx(arg1.y))
                } else {
                    LayoutDrawer.placeAt(o1, arg2, o1.roundToPx(v), o1.roundToPx(arg1.y))
                }
                return kotlin.Unit
            }

            23 -> {
                arg1 as androidx.compose.runtime.c0
                arg2 as androidx.compose.runtime.c0
                o1 as androidx.compose.ui.graphics.drawscope.b
                // k0 of c_2 is computed once, and half of it is subtracted from the converted size
                // passed to each K0 call.
                val k0 = o1.k0(androidx.compose.material3.e0.c_2)
                androidx.compose.ui.graphics.drawscope.b.K0(
                    o1,
                    (arg1.getValue() as androidx.compose.ui.graphics.g).i(),
                    o1.k0(androidx.compose.ui.unit.b.b(IndicatorDimensions.size / 2.0f)) - k0 / 2.0f,
                    0L,
                    0.0f,
                    androidx.compose.ui.graphics.drawscope.e(
                        k0,
                        0.0f,
                        0,
                        0,
                        null,
                        30,
                        null
                    ),
                    null,
                    0,
                    108,
                    null
                )
                // The second K0 call runs only when arg2's dimension compares greater than zero,
                // so a zero value draws only the first shape.
                if (androidx.compose.ui.unit.b.a(
                        (arg2.getValue() as androidx.compose.ui.unit.b).h,
                        androidx.compose.ui.unit.b.b(0.0f)
                    ) > 0
                ) {
                    androidx.compose.ui.graphics.drawscope.b.K0(
                        o1,
                        (arg1.getValue() as androidx.compose.ui.graphics.g).i(),
                        o1.k0((arg2.getValue() as androidx.compose.ui.unit.b).h) - k0 / 2.0f,
                        0L,
                        0.0f,
                        FillStyle.INSTANCE,
                        null,
                        0,
                        108,
                        null
                    )
                }
                return kotlin.Unit
            }

            24 -> {
                arg1 as LockedState
                arg2 as Throwable?
                o1 as Throwable?
                return synchronized(arg1.lock) {
                    // With a cause, a second throwable that is not a CancellationException is
                    // attached to the cause as suppressed, and the cause is stored. With no cause,
                    // closeCause is cleared. In both cases the state becomes ShutDown, and all of
                    // these writes happen while holding arg1.lock.
                    if (arg2 != null) {
                        val suppressed = if (o1 != null) {
                            if (o1 !is CancellationException) {
                                o1
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                        suppressed?.let { arg2.addSuppressed(it) }
                        arg1.closeCause = arg2
                    } else {
                        arg1.closeCause = null
                    }
                    arg1.state.setValue(WorkerState.ShutDown)
                    return@synchronized kotlin.Unit
                }
            }

            25 -> {
                arg1 as ValueRemover
                arg2 as OpenSlotMap?
                o1 as Any?
                arg1.removeValue(o1)
                arg2?.release(o1)
                return kotlin.Unit
            }

            26 -> {
                arg1 as StateHolder
                arg2 as androidx.compose.foundation.layout.n0
                o1 as androidx.compose.foundation.layout.n0
                val animateScrollBy = androidx.compose.material3.f0.a
                // The captured padding and the incoming one are stored together as a single
                // ScrollPadding.
                arg1.paddingState.setValue(ScrollPadding(arg2, o1))
                return kotlin.Unit
            }

            27 -> {
                arg1 as DragHolder
                arg2 as DragState
                val offsetValue = o1 as OffsetValue
                // The factor passed to j is -1 when the value is flipped and 1 otherwise.
                val dragStopped = if (offsetValue.flipped) -1f else 1f
                val pos = if (arg2.orientation === androidx.compose.foundation.gestures.Orientation.Horizontal) {
                    androidx.compose.ui.geometry.a.c(offsetValue.delta, 0.0f, 1)
                } else {
                    androidx.compose.ui.geometry.a.c(offsetValue.delta, 0.0f, 2)
                }
                val scope = androidx.compose.ui.geometry.a.j(pos, dragStopped)
                val velocityTrackerAddPointsFn = arg1.state
                // source is set to 1 before either path below reads it, so both paths pass the
                // same source.
                velocityTrackerAddPointsFn.source = 1
                val el = velocityTrackerAddPointsFn.overscroll
                // Overscroll takes the delta only when it exists and the scrollable can move in at
                // least one direction. Otherwise the delta goes straight to the scroll scope.
                if (el != null && (velocityTrackerAddPointsFn.scrollable.canScrollForward() || velocityTrackerAddPointsFn.scrollable.canScrollBackward())) {
                    el.d(
                        scope,
                        velocityTrackerAddPointsFn.source,
                        velocityTrackerAddPointsFn.performScroll
                    )
                } else {
                    velocityTrackerAddPointsFn.dispatchScroll(
                        velocityTrackerAddPointsFn.scrollScope, scope, 1
                    )
                }
                return kotlin.Unit
            }

            28 -> {
                arg1 as kotlinx.coroutines.c
                arg2 as LaunchHolder
                o1 as androidx.compose.ui.text.b
                // With UNDISPATCHED, the tap body starts running in the calling thread, up to its
                // first suspension, instead of waiting for a dispatcher.
                kotlinx.coroutines.a.a(
                    arg1, null, kotlinx.coroutines.CoroutineStart.UNDISPATCHED,
                    TapBody(arg2, o1, null, 6),
                    1, null
                )
                return kotlin.Unit
            }

            else -> {
                // The anchors are stored first. refresh runs only for non-null anchors, and the
                // callback always receives the new value, null included.
                arg1 as SelectionLayer
                arg2 as Function1<SelectionAnchors?, Unit>
                o1 as SelectionAnchors?
                arg1.anchorsState.setValue(o1)
                if (o1 != null) {
                    arg1.refresh()
                }
                arg2.invoke(o1)
                return kotlin.Unit
            }
        }
    }
}
