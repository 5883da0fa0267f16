/*
 * Maps an index to contentType applied to that row of items; the result may be null.
 */
package `in`.co.elsavik.calls

internal class CallsTabItemsContentType(
	private val contentType: Function1<CallRow, Any?>,
	private val items: List<CallRow>
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType.invoke(items[index])
	}
}
