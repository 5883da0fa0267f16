/*
 * Ignores its argument, which may be null, and always returns null.
 */
package `in`.co.elsavik.calls

internal object FollowupHistoryItemsNullType : Function1<Any?, Any?> {
	override fun invoke(it: Any?): Any? = null
}
