/*
 * Maps an index to key applied to that row of items; an index outside items throws.
 */
package `in`.co.elsavik.calls

internal class CallsTabItemsKey(
	private val key: (CallRow) -> Any,
	private val items: List<CallRow>
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key.invoke(items[index])
	}
}
