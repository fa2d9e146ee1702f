/*
 * A row of numbered steps for a wizard: steps already done and the current one are in azure, the
 * ones still ahead in grey.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One bar and label per step; [currentIndex] counts from 0. */
@Composable
fun BkStepper(steps: List<String>, currentIndex: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        steps.forEachIndexed { i, label ->
            val reached = i <= currentIndex
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Spacer(
                    Modifier.fillMaxWidth().height(4.dp)
                        .background(if (reached) BkColor.azure else BkColor.line, RoundedCornerShape(2.dp)),
                )
                Text(
                    "${i + 1}. $label",
                    color = if (i == currentIndex) BkColor.azure2 else BkColor.muted,
                    fontSize = 11.sp,
                    fontWeight = if (i == currentIndex) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
