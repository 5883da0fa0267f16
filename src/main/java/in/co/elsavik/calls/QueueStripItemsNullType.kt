/*
 * A function object that ignores its argument and always returns null.
 */
package `in`.co.elsavik.calls

internal object QueueStripItemsNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
