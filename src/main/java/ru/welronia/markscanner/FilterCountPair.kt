/*
 * Pairs a session id with a query string, unchanged.
 */
package ru.welronia.markscanner

private suspend fun filterCountPair(id: Long, query: String) = id to query
