/*
 * Draws the row for items[index] in a lazy list, then a divider. The top line shows the name and
 * one status label. The status checks queued first, then a pending follow-up, then whether a saved
 * note exists. Below it come a call summary and, when a saved JSON note exists, up to two detail
 * lines. Tapping the row starts NoteActivity.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the calls list: name, note status, call summary and the saved note's details.
internal class CallsTabItemContent(
	private val items: List<CallRow>,
	private val queued: Set<String>,
	private val ctx: Context
) {
	@Composable
	fun invoke(scope: LazyItemScope, index: Int) {
		val r = items[index]
		// Being queued takes priority over any saved state, so a queued row shows Waiting even
		// when it has a note or a pending follow-up.
		val waiting = queued.contains(r.key)
		val saved = r.saved
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.clickable(onClick = {
					ctx.startActivity(
						if (r.phone != null) NoteActivity.intent(ctx, r.phone.id) else NoteActivity.forSaved(
							ctx, r.key
						)
					)
				})
				.padding(horizontal = 14.dp, vertical = 8.dp)
		) {
			Row(
				verticalAlignment = Alignment.CenterVertically
			) {
				Text(
					text = r.name.ifEmpty {
						r.number
					},
					modifier = Modifier.weight(1f),
					fontWeight = FontWeight.SemiBold,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis
				)
				if (waiting) {
					Text(
						text = "Waiting",
						fontSize = 12.sp,
						color = Waiting
					)
				} else {
					if (saved != null && saved.optString("followup_status") == "pending") {
						// If followup_at is missing or will not parse, fa is empty and the label
						// reads just "Follow ".
						val fa = Fmt.parseIso(saved.optString("followup_at"))?.let { Fmt.relative(it) } ?: ""
						Text(
							text = "Follow $fa",
							fontSize = 12.sp,
							color = Waiting
						)
					} else {
						if (saved != null) {
							Text(
								text = "Saved",
								fontSize = 12.sp,
								color = Ok
							)
						} else {
							Text(
								text = "Add note",
								fontSize = 12.sp,
								color = Brand
							)
						}
					}
				}
			}
			// The number is added only when the name is shown above, so an unnamed row does not
			// show its number twice.
			Text(
				text = dirIcon(r.direction) + " " + Fmt.relative(r.time) + " · " + Fmt.duration(
					r.duration
				) + if (r.name.isNotEmpty()) (" · " + r.number) else "",
				fontSize = 12.sp,
				color = Color.Gray,
				maxLines = 1
			)
			if (saved != null) {
				// Empty parts are dropped before joining, so no stray separators appear; a null
				// caller-type label counts as empty.
				val cat =
					listOf(CallerTypes.label(ctx, saved.optString("caller_type")) ?: "",
						clean(saved.optString("category")),
						clean(saved.optString("title"))).filter { it.isNotEmpty() }
						.joinToString(" · ")
				if (cat.isNotEmpty()) {
					Text(
						text = cat,
						fontSize = 12.sp,
						color = Brand,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
				}
				// The requirement is preferred, and the comment is shown only when the cleaned
				// requirement is empty.
				val req = clean(saved.optString("requirement")).ifEmpty {
					clean(
						saved.optString("comment")
					)
				}
				if (req.isNotEmpty()) {
					Text(
						text = req,
						fontSize = 12.sp,
						maxLines = 1,
						overflow = TextOverflow.Ellipsis
					)
				}
			}
		}
		// The divider sits outside the Column, so it is not part of the tap area or the padding.
		HorizontalDivider()
	}
}
