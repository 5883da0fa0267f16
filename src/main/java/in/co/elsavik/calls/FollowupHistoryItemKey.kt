/*
 * Maps a list index to the key function's result for the item there.
 */
package `in`.co.elsavik.calls

class FollowupHistoryItemKey(private val key: (kotlin.Any?) -> kotlin.Any?, private val items: kotlin.collections.List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
	override fun invoke(index: kotlin.Int) = key(items[index])
}
