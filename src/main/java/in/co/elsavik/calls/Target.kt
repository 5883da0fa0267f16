package `in`.co.elsavik.calls

/** Phone row id and/or saved-contact key for one call. */
internal data class Target(val phoneId: Long? = null, val savedKey: String? = null)
