/*
 * Turns a per-item contentType function into an index-based one over items.
 */
package ru.welronia.markscanner

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
