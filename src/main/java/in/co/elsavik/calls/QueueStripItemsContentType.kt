/*
 * Turns a list index into a content type by passing the item at that index to the contentType
 * function.
 */
package `in`.co.elsavik.calls

internal class QueueStripItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
