/*
 * Bundles a target, an argument and an opcode into a no-argument function whose invoke dispatches
 * on the opcode to one of many unrelated actions. Each branch casts target and argument to the
 * types that opcode expects, so a mismatched pairing fails with a ClassCastException when invoke
 * runs, not when the object is built. Most branches act by side effect and return Unit, while
 * others return a computed value. Some use return to leave invoke directly with null or a Boolean.
 * Any opcode with no branch, including the 22 set by the secondary constructor, falls to the final
 * branch.
 */
package unnamed

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import android.view.textclassifier.TextClassification
import kotlin.jvm.internal.Ref

/**
 * Each instance is one deferred action: target and argument are only read inside invoke, and
 * opcode picks the branch.
 */
class OpTask(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val opcode: Byte
) : () -> Any? {

    /**
     * Stores holder as target and other as argument with opcode 22, and the first parameter is not
     * kept. No branch matches 22, so invoke takes the else branch, which needs holder to be a
     * ValueHolder and other a ResultCallback.
     */
    constructor(
        unused: TextFieldState?,
        holder: ValueHolder?,
        other: ResultCallback?
    ) : this(holder, other, 22.toByte())

    override fun invoke(): Any? {
        val targetObj = target
        val arg = argument

        // Each branch is matched by value, so the listing order of the branches has no effect.
        return when (opcode.toInt()) {

            // Runs the argument function and stores its return value in the ref, so the caller
            // reads the value from the ref after invoke.
            1 -> {
                (targetObj as Ref.ObjectRef<Any?>).element =
                    (arg as () -> Any?).invoke()
                Unit
            }

            2 -> {
                val channel = targetObj as kotlinx.coroutines.channels.b
                channel.j(arg)
                Unit
            }

            5 -> {
                val state = targetObj as TextFieldState?
                val input = arg as androidx.compose.ui.text.b?
                if (state == null) return input
                val filters = state.filters
                var result = state.cachedText
                // The filters run in list order on one shared buffer that starts from the cached
                // text, so each filter sees the edits of those before it. With no filters the
                // cached text is kept as it is.
                if (!filters.isEmpty()) {
                    val builder = TextEditBuffer(result)
                    for (i in 0 until filters.size) {
                        (filters.get(i) as Function1<TextEditBuffer, Any?>).invoke(builder)
                    }
                    result = builder.text
                }
                // The filtered result is written back, so the next call starts its filtering from
                // it rather than from the earlier cached text.
                state.cachedText = result
                // Falls back to the input only when the result is null.
                result ?: input
            }

            // Opcodes 6 and 8 both unregister from a CameraManager target but take different
            // callback types, while 7 reaches the manager through the registration.
            6 -> {
                (targetObj as CameraManager)
                    .unregisterAvailabilityCallback(arg as CameraCallback)
                Unit
            }

            7 -> {
                val registration = targetObj as CameraRegistration
                val callback = arg as AvailabilityCallback
                registration.cameraManager.unregisterAvailabilityCallback(callback)
                Unit
            }

            8 -> {
                (targetObj as CameraManager)
                    .unregisterAvailabilityCallback(arg as AvailabilityCallback)
                Unit
            }

            3 -> {
                val node = targetObj as LayoutNode
                val scope = arg as MeasureScope
                // The outline is rebuilt from the current canvas size and layout direction, so it
                // follows size changes each time this branch runs.
                node.outline = node.shape.createOutline(scope.canvasScope.currentSize(), scope.layoutDirection, scope)
                Unit
            }

            4 -> {
                val span = targetObj as TextStyleSpan
                val ref = arg as androidx.compose.runtime.r<Any?>
                val current = ref.value as TextStyleSpan
                // The ref is written only when the selection ranges differ or the compositions
                // differ, so an equal span never replaces the stored one.
                val start = PackedOffsets.rangesEqual(span.selection, current.selection)
                if (!start || span.composition != current.composition) {
                    ref.value = span
                }
                Unit
            }

            17 -> {
                val selectable = targetObj as androidx.compose.material3.j0
                val registry = arg as SelectionRegistry
                // The active selectable is left alone. Any other selectable is removed from the
                // entries, and the owner is invalidated only when both the scope and its owner are
                // present.
                if (selectable != registry.active) {
                    registry.entries.removeAll(
                        RemoveFilter(selectable, 4.toByte())
                    )

                    val selectionState = registry.scope
                    if (selectionState != null) {
                        val anchor = selectionState.owner
                        if (anchor != null) {
                            anchor.invalidate(selectionState, null)
                        }
                    }
                }
                Unit
            }

            0 -> {
                (targetObj as EventHandler).invoke(arg as UiEvent)
                Unit
            }

            10 -> {
                val sink = targetObj as SemanticsSink
                val value = arg as SemanticsValue
                sink.onChange.invoke(value)
                Unit
            }

            // Scans groups in index order for the first one whose node, or one of whose slots, is
            // the argument, either by identity or as the value inside a KeyedValue, and then
            // builds a trace from that position.
            9 -> {
                val holder = targetObj as ComposerHolder
                val composer = holder.composer
                val slots = composer.d
                var result: SlotIndex? = null

                // Look for the argument as a group's node or in a group's slots, directly or wrapped
                val reader = slots.g()
                try {
                    var i = 0
                    while (i < slots.i_2) {
                        if (reader.l(i)) {
                            val slot = reader.n(i)
                            // A match on the group itself gives a null slot, while a match inside
                            // its slots gives the slot position. For example, a hit in the third
                            // slot of group 4 gives SlotIndex(4, 2).
                            if (slot === arg || (slot as? KeyedValue)?.value === arg) {
                                result = SlotIndex(i, null)
                                break
                            }
                        }

                        // The count is a value read from b for group i + 1, or from reader.e for
                        // the last group, minus this group's slot start.
                        val base = GroupUtils.slotStart(reader.b, i)
                        val count = (if (i + 1 < reader.c) {
                            reader.b[(i + 1) * 5 + 4]
                        } else {
                            reader.e
                        }) - base

                        var j = 0
                        var found = false

                        while (j < count) {
                            val entry = reader.h(i, j)
                            if (entry === arg || (entry as? KeyedValue)?.value === arg) {
                                result = SlotIndex(i, j)
                                found = true
                                break
                            }
                            j++
                        }

                        // found carries the inner break out so the outer loop also stops at the
                        // first match.
                        if (found) break
                        i++
                    }
                } finally {
                    // Placed in finally so it runs even when a cast or lookup during the scan
                    // throws; the second reader below is handled the same way.
                    reader.c()
                }

                // With no match the trace is empty and nothing from p0 is added. With a match, the
                // entries from p0 are appended after the collected ones.
                val list = result?.let {
                    val reader2 = slots.g()
                    try {
                        CompositionTraces.collect(reader2, it.group, it.slot)
                    } finally {
                        reader2.c()
                    }
                }?.plus(composer.p0()) ?: emptyList()

                CompositionTrace(list)
            }

            // Stores, in the ref, a new state built from the argument with the default policy.
            12 -> {
                (targetObj as Ref.ObjectRef<Any?>).element =
                    StateFactory.create(arg as StateSource, StatePolicies.defaultPolicy)
                Unit
            }

            11 -> {
                val holder = targetObj as SemanticsNodeHolder
                val constraintsProvider = arg as () -> Any?
                val constraints = holder.positionOf(constraintsProvider() as LayoutHandle)
                // The computed position is rounded before it is passed on.
                androidx.compose.ui.unit.c.a(MathUtils.round(constraints))
            }

            20 -> {
                val scope = targetObj as kotlinx.coroutines.c
                val block = arg as Function1<*, *>
                kotlinx.coroutines.a.a(
                    scope,
                    null,
                    kotlinx.coroutines.e.UNDISPATCHED,
                    UndispatchedBlock(0.toByte(), null, block),
                    1,
                    null
                )
                Unit
            }

            14 -> {
                val gate = targetObj as RetryGate
                val callback = arg as Completion
                val pending = gate.pendingCount as Counter
                // The callback fires only when the pending count is zero; otherwise this call does
                // nothing and schedules no retry.
                if (pending.get() == 0) {
                    callback.invoke()
                }
                Unit
            }

            15 -> {
                // Calls recordElement for each slot whose metadata byte is below 128, reading the
                // metadata words one at a time.
                val set = targetObj as ObjectHashSet
                val owner = arg as ScopeOwner
                val elements = set.elements
                val metadata = set.metadata
                // The scan covers words 0 through size minus 2, and with fewer than two words
                // nothing is visited.
                val lastIndex = metadata.size - 2
                if (lastIndex >= 0) {
                    var i = 0
                    while (true) {
                        var word = metadata[i]
                        // Each metadata word covers 8 slots, one byte each; a clear high bit marks a used slot
                        if (((word.inv() shl 7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                            // Gives 8 slots for every word except the one at lastIndex, which
                            // gives 7. When i < lastIndex, i - lastIndex is negative, its inverse
                            // is non-negative and the shift yields 0. When i == lastIndex, the
                            // inverse of 0 is -1 and the shift yields 1.
                            val count = 8 - ((i - lastIndex).inv() ushr 31)
                            for (k in 0 until count) {
                                if ((word and 0xffL) < 128L) {
                                    // Slot k of word i maps to element i * 8 + k; for example,
                                    // word 2 slot 3 is element 19.
                                    owner.recordElement(elements[(i shl 3) + k])
                                }
                                word = word shr 8
                            }
                            // A count below 8 only occurs on the last word, so the loop ends
                            // there.
                            if (count != 8) {
                                break
                            }
                        }
                        if (i == lastIndex) {
                            break
                        }
                        i++
                    }
                }
                Unit
            }

            13 -> {
                SelectionResult(
                    targetObj as SelectionState,
                    emptyMap(),
                    arg as SelectionKey
                )
            }

            21 -> {
                val state = targetObj as TextLayoutState
                val current = (arg as androidx.compose.runtime.r<Any?>).value as OffsetValue
                val current2 = current.packedValue

                val selection = state.dragPosition()
                // With no drag position this branch yields e at once. Every later early exit in
                // this branch also yields e, wrapped by a in the same way as a computed position.
                if (selection == null) {
                    androidx.compose.ui.geometry.a.a(
                        androidx.compose.ui.geometry.a.e
                    )
                } else {
                    val offset = selection.l()
                    val annotated = state.currentText()
                    val length = when {
                        annotated == null -> 0
                        else -> annotated.i.length
                    }

                    // Empty or missing text gives e without the handle being looked at.
                    val handleOffset = if (length == 0) {
                        androidx.compose.ui.geometry.a.e
                    } else {
                        val cursor = state.draggingHandle.value as HandleType?
                        val mapped = if (cursor == null) -1 else TextHandleSwitchMap.cursorMap[cursor.ordinal]
                        if (mapped == -1) {
                            androidx.compose.ui.geometry.a.e
                        } else {
                            // Selection range packs start in the high and end in the low 32 bits
                            val edge =
                                when (mapped) {
                                    // Mapped values 1 and 2 take the selection start and 3 takes
                                    // its end. Any other value logs and makes invoke return null.
                                    1, 2 -> (state.currentValue().selection shr 32).toInt()
                                    3 -> (state.currentValue().selection and 0xFFFFFFFFL).toInt()
                                    else -> {
                                        Logger.unexpected()
                                        return null
                                    }
                                }

                            val layout = state.layoutState
                            val result = layout?.layoutResult()
                            val holder = if (result != null) state.layoutState else null
                            val annotated2 = holder?.input?.text

                            // The layout result must exist and its holder must carry text;
                            // otherwise e is used.
                            if (result == null || annotated2 == null) {
                                androidx.compose.ui.geometry.a.e
                            } else {
                                val rawOffset = state.offsetMapping.mapToTransformed(edge)
                                // The transformed offset is clamped to the text length; for
                                // example, 15 in a 10-character text becomes 10.
                                val idx = rawOffset.coerceIn(0, annotated2.i.length)
                                val x = Float.fromBits((result.toLocal(offset) shr 32).toInt())

                                val line = result.paragraphs
                                val mapping = line.lineLayout
                                val glyphIndex = mapping.lineForOffset(idx)
                                val start = line.lineLeft(glyphIndex)
                                val end = line.lineRight(glyphIndex)
                                // x is clamped between the line's left and right edges in
                                // whichever order they come, so x = 120 on a line spanning 0 to
                                // 100 becomes 100. The distance test below is skipped when
                                // current2 equals 0. Otherwise it compares the gap between x and
                                // the clamped x with half the integer held in current2's high 32
                                // bits.
                                val clamped = x.coerceIn(Math.min(start, end), Math.max(start, end))

                                // Too far from the line horizontally: no magnifier position
                                if (!OffsetValue.valuesEqual(current2, 0L) &&
                                    Math.abs(x - clamped) > (current2 shr 32).toInt() / 2
                                ) {
                                    androidx.compose.ui.geometry.a.e
                                } else {
                                    val top = mapping.lineTop(glyphIndex)
                                    val bottom = mapping.lineBottom(glyphIndex)
                                    // The vertical middle of the line; for example, top 10 and
                                    // bottom 30 give 20.
                                    val y = (bottom - top) / 2.0f + top

                                    // The clamped x goes into the high 32 bits and y into the low
                                    // 32 bits, each as raw float bits.
                                    val packed =
                                        (clamped.toRawBits().toLong() shl 32) or
                                                (y.toRawBits().toLong() and 0xFFFFFFFFL)

                                    androidx.compose.ui.geometry.a.b(packed)
                                }
                            }
                        }
                    }
                    androidx.compose.ui.geometry.a.a(handleOffset)
                }
            }

            16 -> {
                val layer = targetObj as SelectionLayer
                val current = (arg as androidx.compose.runtime.r<Any?>).value as OffsetValue
                val current2 = current.packedValue

                // When there are no selection bounds, this branch yields e.
                val container = layer.selectionBounds()
                if (container == null) {
                    androidx.compose.ui.geometry.a.a(
                        androidx.compose.ui.geometry.a.e
                    )
                } else {
                    // A handle map value of 1 resolves against the container start and 2 against
                    // its end. A value of 3 logs an error and any other value logs too, and both
                    // make invoke return null.
                    val selection = layer.draggingHandle()
                    val result =
                        when (if (selection == null) -1 else SelectionSwitchMap.cursorMap[selection.ordinal]) {
                            -1 -> androidx.compose.ui.geometry.a.e
                            1 -> SelectionOffsetResolver.resolve(layer, current2, container.start)
                            2 -> SelectionOffsetResolver.resolve(layer, current2, container.end)
                            3 -> {
                                Logger.error("SelectionContainer does not support cursor")
                                return null
                            }
                            else -> {
                                Logger.unexpected()
                                return null
                            }
                        }

                    androidx.compose.ui.geometry.a.a(result)
                }
            }

            18 -> {
                val capabilities = targetObj as CameraCapabilities
                val requests = arg as List<CaptureRequestHolder>
                val configs = capabilities.characteristics
                // Below API 33, or when the characteristic is missing or empty, the answer is
                // false. Otherwise it is true only when every request's stream use case is in the
                // set. For example, with the set {1, 4}, use cases 1 and 4 give true while 1 and 2
                // give false, and an empty request list gives true.
                if (Build.VERSION.SDK_INT >= 33) {
                    val keyField =
                        (configs as CameraCharacteristicsReader).get(
                            CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES
                        )
                    val set = (keyField as LongArray?)?.toHashSet()
                    if (set != null && set.isNotEmpty()) {
                        return requests.all {
                            it.config.streamUseCase in set
                        }
                    }
                }
                false
            }

            19 -> {
                val context = targetObj as Context
                val classification = arg as TextClassification
                val text = classification.text
                val intent = classification.intent
                // The request code is the text's hash, or 0 when there is no text.
                // FLAG_UPDATE_CURRENT lets a later call with the same code and intent update the
                // extras of the existing PendingIntent.
                val pending = PendingIntent.getActivity(
                    context,
                    text?.hashCode() ?: 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // From API 34 the send carries options from ActivityOptionsFactory and a
                // CanceledException is logged. Below 34 the send has no options and no catch, so
                // that exception leaves invoke.
                if (Build.VERSION.SDK_INT < 34) {
                    pending.send()
                } else {
                    try {
                        pending.send(ActivityOptionsFactory.prepare(ActivityOptions.makeBasic()).toBundle())
                    } catch (e: PendingIntent.CanceledException) {
                        val msg = "error sending pendingIntent: $pending error: $e"
                        Log.e("TextClassification", msg)
                    }
                }
                Unit
            }

            else -> {
                // Reached for every opcode without a branch, including 22. The callback runs only
                // for a SuccessResult and other result states are skipped; an
                // IllegalArgumentException thrown by onResult is swallowed.
                val holder = targetObj as ValueHolder
                val callback = arg as ResultCallback

                val wrapper = holder.result as ResultState<*>
                if (wrapper is SuccessResult<*>) {
                    try {
                        callback.onResult(wrapper.value)
                    } catch (e: IllegalArgumentException) {
                        // Rejected values are ignored
                    }
                }
                Unit
            }
        }
    }
}
