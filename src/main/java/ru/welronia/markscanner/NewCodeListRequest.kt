/*
 * Bundles an id, query and filter into a CodeListRequest, in that order.
 */
package ru.welronia.markscanner

private suspend fun newCodeListRequest(
    id: Long,
    query: String,
    filter: CollectionCodeFilter,
) = ScannerViewModel.CodeListRequest(id, query, filter)
