/*
 * Key function that returns null for any item it is given.
 */
package `in`.co.elsavik.calls

object PendingFollowupsItemNullKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
	override fun invoke(it: kotlin.Any?): kotlin.Nothing? = null
}
