/*
 * Renders the pending item at index as a card coloured and labelled by its due time, with Dial and
 * View buttons.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

@Composable
fun LazyItemScope.PendingFollowupsItem(items: List<Any?>, index: Int, now: Long, endOfToday: Long, ctx: Context) {
	val f = items[index] as JSONObject
	val at = Fmt.parseIso(f.optString("followup_at"))
	// Colour by due time: none, overdue, due today, or later
	val tone = when {
		at == null -> Color.Gray
		// Checks run in order, so a past time never reaches the today band; the caller supplies
		// now and endOfToday.
		at < now -> Overdue
		at <= endOfToday -> Waiting
		else -> Brand
	}
	// Past times get an Overdue prefix, and a missing time leaves the label empty.
	FollowupCard(f, (at?.let { (if (it < now) "Overdue · " else "") + Fmt.relative(it) }) ?: "", tone) {
	// The number is URI-encoded so characters such as + or # survive in the tel: URI.
	TextButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(f.optString("mobile"))))) }) { Text("Dial") } 
	TextButton(onClick = { ctx.startActivity(FollowupActivity.intent(ctx, f.optInt("id"))) }) { Text("View") } }
}
