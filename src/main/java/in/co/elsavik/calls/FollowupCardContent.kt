/*
 * Draws an Open button inside a row that starts FollowupActivity for the JSON object's id. optInt
 * yields 0 when id is missing or not numeric.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class FollowupCardContent(
	private val ctx: Context,
	private val f: JSONObject
) {
	@Composable
	fun invoke(scope: RowScope) {
		TextButton(
			onClick = {
				ctx.startActivity(
					FollowupActivity.intent(
						ctx, f.optInt("id")
					)
				)
			}
		) {
			Text("Open")
		}
	}
}
