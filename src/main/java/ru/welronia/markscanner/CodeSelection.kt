/*
 * A selection within one session, made of explicitly included ids plus an optional "all up to
 * allBeforeId matching query" set minus exclusions.
 */
package ru.welronia.markscanner

import java.io.Serializable

data class CodeSelection(
	val sessionId: Long = 0L,
	val includedIds: Set<Long> = emptySet(),
	val allBeforeId: Long? = null,
	val query: String = "",
	val allCount: Long = 0L,
	val excludedIds: Set<Long> = emptySet(),
) : Serializable {
	/**
	 * For example, allCount 10 with two excluded and one included gives 9. The size never goes
	 * below zero.
	 */
	val size: Long get() = (allCount - excludedIds.size + includedIds.size).coerceAtLeast(0)
	val isEmpty: Boolean get() = size == 0L
	val isNotEmpty: Boolean get() = !isEmpty

	/**
	 * A null allBeforeId means no code is in the query set.
	 */
	fun inAll(code: ScannedCode): Boolean =
		code.sessionId == sessionId &&
			allBeforeId?.let { code.id <= it } == true &&
			(query.isEmpty() || String(code.exportBytes, Charsets.UTF_8).contains(query) || code.rawValue?.contains(query) == true)

	operator fun contains(code: ScannedCode): Boolean =
		code.sessionId == sessionId && (code.id in includedIds || (inAll(code) && code.id !in excludedIds))

	/**
	 * Codes in the query set are toggled through exclusions, and all other codes through
	 * inclusions.
	 */
	fun toggle(code: ScannedCode): CodeSelection =
		if (inAll(code)) {
			copy(excludedIds = if (code.id in excludedIds) excludedIds - code.id else excludedIds + code.id)
		} else {
			copy(includedIds = if (code.id in includedIds) includedIds - code.id else includedIds + code.id)
		}

	/**
	 * Removes the code everywhere and lowers allCount when the code was counted there.
	 */
	fun without(code: ScannedCode): CodeSelection =
		copy(
			includedIds = includedIds - code.id,
			allCount = if (inAll(code)) (allCount - 1L).coerceAtLeast(0) else allCount,
			excludedIds = excludedIds - code.id,
		)
}
