/*
 * Maps an index to contentType applied to that row of items; the result may be null.
 */
package `in`.co.elsavik.calls

internal class CallsTabItemsContentType(
	private val contentType: (CallRow) -> Any?,
	private val items: List<CallRow>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items[index])
	}
}
