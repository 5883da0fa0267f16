/*
 * Renders one call as a pill inside a lazy list, looking the call up by index in items. Comparing
 * the call's id with currentId decides both the styling and whether a tap does anything. The pill
 * shows an avatar, the caller's name or number, and the call time. Unselected pills also show a
 * small dot when a note draft is pending for that call. Tapping an unselected pill passes its call
 * to onPick.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Selected pill is filled brand, others are light. */
internal class QueueStripItemContent(
    private val items: List<PhoneCall>,
    private val currentId: Long?,
    private val onPick: (PhoneCall) -> Unit,
    private val ctx: Context,
) {
    /**
     * The item scope arrives as an explicit first parameter, and index must be within items or the
     * lookup throws.
     */
    @Composable fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
    val c = items[index]
    val selected = c.id == currentId
    // A null or blank name falls back to the number, so a name of "  " shows the number instead.
    val name = c.name?.takeIf { it.isNotBlank() } ?: c.number
    val accent = accentFor(c.direction)
    // The keys rebuild the lambda whenever selection, callback or call changes, so a click never
    // acts on a stale call or selection state.
    val onClick = remember(selected, onPick, c) {
        {
            // Tapping the pill that is already selected does nothing.
            if(!selected) {
                onPick(c)
            }
        }
    }
    // A corner percent of 50 rounds the ends fully into a pill, and only unselected pills get a
    // border.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (selected) Brand else Color.White,
        border = if (selected) null else BorderStroke(1.dp, Line),
    ) {
        // Start padding is smaller than end padding so the avatar sits close to the left edge.
        Row(
            modifier = Modifier.padding(
                start = 4.dp,
                top = 4.dp,
                end = 10.dp,
                bottom = 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Small colored avatar chip
            Avatar(
                name = name,
                size = 22,
                containerColor = if (selected) Color.White.copy(alpha = 0.22f) else accent.copy(alpha = 0.12f),
                contentColor = if (selected) Color.White else accent,
            )
            Spacer(Modifier.width(6.dp))
            // Width is capped at 110dp with an ellipsis, so long names cannot push the time out of
            // view.
            Text(
                text = name,
                color = if (selected) Color.White else Ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 110.dp),
            )
            Text(
                text = " · ${Fmt.time(c.date)}",
                color = if (selected) Color.White.copy(alpha = 0.85f) else Muted,
                fontSize = 11.sp,
                maxLines = 1,
            )
            // subtle unsaved-note indicator for unselected calls
            if (!selected && PendingNotes.hasDraft(ctx, c.deviceCallId)) {
                Spacer(Modifier.width(5.dp))
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Waiting)
                )
            }
        }
    }
    }
}
