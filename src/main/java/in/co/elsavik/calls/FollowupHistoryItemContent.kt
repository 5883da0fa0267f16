/*
 * Renders the item at index as a card in the Ok colour, labelled Done, with history actions.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun LazyItemScope.FollowupHistoryItem(items: List<Any?>, index: Int, ctx: Context) {
	val f = items[index] as JSONObject
	// If parsing gives null, the label stays plain Done with no time.
	val done = Fmt.parseIso(f.optString("closed_at"))
	FollowupCard(f, "Done" + (done?.let { " · " + Fmt.relative(it) } ?: ""), Ok) {
	FollowupCardContent(ctx, f).invoke(this) }
}
