/*
 * Forwards each ChzCodeInfo received from a collected flow into a Compose produceState scope,
 * replacing its value.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChzStateCollector(
    private val scope: ProduceStateScope<ChzCodeInfo>
) : FlowCollector<ChzCodeInfo> {
    override suspend fun emit(value: ChzCodeInfo) {
        scope.value = value
    }
}
