package `in`.co.elsavik.calls

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Friendly message for connection/timeout errors. */
fun Throwable.friendly(): String = when (this) {
    is ApiException -> message ?: "Error"
    is UnknownHostException -> "Cannot find the server. Check the address and your internet."
    is ConnectException -> "Cannot connect to the server. Is it running and reachable from this phone?"
    is SocketTimeoutException -> "The server took too long to answer."
    is IOException -> "Network error: " + (message ?: javaClass.simpleName)
    else -> message ?: javaClass.simpleName
}
