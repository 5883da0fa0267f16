/*
 * Holds the app's status colours, a light Material 3 theme built on Brand, and a null-text
 * cleaner.
 */
package `in`.co.elsavik.calls

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Brand = Color(0xFF1F4E99)

val Overdue = Color(0xFFC62828)

val Ok = Color(0xFF2E7D32)

val Waiting = Color(0xFFEF6C00)

@Composable
fun ElsaVikTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = lightColorScheme(primary = Brand, primaryContainer = Color(0xFFDCE6F7), secondary = Brand), content = content)

/**
 * Maps both null and the literal text "null" to empty; any other string is returned unchanged.
 */
fun String?.clean() = if (this == null || this == "null") "" else this

@JvmName("cleanText")
fun clean(s: String?) = s.clean()

// The neutral tones of text and lines.
val Muted = Color(0xFF64748B)
val Line = Color(0xFFE2E8F0)
val Ink = Color(0xFF0F172A)
