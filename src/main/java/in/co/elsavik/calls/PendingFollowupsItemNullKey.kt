/*
 * Key function that returns null for any item it is given.
 */
package `in`.co.elsavik.calls

object PendingFollowupsItemNullKey : (Any?) -> Nothing? {
	override fun invoke(it: Any?): Nothing? = null
}
