package ru.welronia.markscanner

/** Default content type for list items: none. */
private object NoItemKey : (Any?) -> Any? {
    /**
     * The same null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
