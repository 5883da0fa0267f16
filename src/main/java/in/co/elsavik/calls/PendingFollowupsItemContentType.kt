/*
 * Maps a list index to the content-type function's result for that item; out-of-range indexes
 * throw.
 */
package `in`.co.elsavik.calls

class PendingFollowupsItemContentType(private val contentType: (kotlin.Any?) -> kotlin.Any?, private val items: kotlin.collections.List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
	override fun invoke(index: kotlin.Int) = contentType(items[index])
}
