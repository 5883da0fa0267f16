/*
 * Turns a list index into a key by passing the item at that index to the key function.
 */
package `in`.co.elsavik.calls

internal class QueueStripItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
