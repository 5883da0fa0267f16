/*
 * Names the app's three top-level screens: Login, Company and Home.
 */
package `in`.co.elsavik.calls

enum class Screen { Login, Company, Home }
