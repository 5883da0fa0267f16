/*
 * Carries the HTTP status together with the user-facing message built by Api.request.
 */
package `in`.co.elsavik.calls

class ApiException(val code: Int, message: String) : Exception(message)
