/*
 * Pairs a count with a name, count first, as a Pair.
 */
package ru.welronia.markscanner

internal class MatchingCountPair {
    suspend operator fun invoke(count: Long, name: String): Pair<Long, String> {
        return count to name
    }
}
