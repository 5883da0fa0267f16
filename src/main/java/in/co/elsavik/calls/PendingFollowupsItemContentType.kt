/*
 * Maps a list index to the content-type function's result for that item; out-of-range indexes
 * throw.
 */
package `in`.co.elsavik.calls

class PendingFollowupsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int) = contentType(items[index])
}
