/*
 * A function object that ignores its argument and always returns null.
 */
package `in`.co.elsavik.calls

internal object CallsTabItemsNullType : (Any) -> Any? {
  override fun invoke(it: Any): Any? = null
}
