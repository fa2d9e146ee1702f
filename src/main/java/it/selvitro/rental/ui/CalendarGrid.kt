/*
 * Draws a month of days as a Compose grid that users can tap. CalendarLogic.gridDays gives the
 * date strings, which are split into rows of seven. Each date is matched to its CalendarDay entry
 * and turned into a tone for the given modelId. Selection and today's date change how a cell
 * looks, and a tap passes the date string to onSelect.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Dates

// Grid of days for one month: each week is a row of day cells, each cell showing
// the day number and a dot coloured by the day's tone.
@Composable
internal fun Grid(
    month: String, days: List<CalendarDay>, modelId: String?,
    selected: String, onSelect: (String) -> Unit,
) {
    // Read once per composition and compared as a string with each cell's date to pick the thicker
    // Azure2 border.
    val today = Dates.today()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chunk of seven date strings becomes one Row.
        for (week in CalendarLogic.gridDays(month).chunked(7)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (date in week) {
                    // This is a linear search of days for every cell, and a date with no entry
                    // yields null, which is still passed to tone.
                    val day = days.firstOrNull { it.date == date }
                    val tone = CalendarLogic.tone(day, modelId)
                    val shape = RoundedCornerShape(10.dp)
                    // weight(1f) gives every cell in a row an equal share of the width.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 46.dp)
                            .clip(shape)
                            .background(if (selected == date) BkColor.Azure.copy(alpha = 0.12f) else BkColor.Card, shape)
                            .border(
                                if (date == today) 1.5f.dp else 1.dp,
                                if (date == today) BkColor.Azure2 else BkColor.Line,
                                shape,
                            )
                            .clickable { onSelect(date) }
                            .testTag("day-$date")
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // takeLast(2).toInt() drops a leading zero, so "-07" shows as "7". Dates
                        // not starting with the month string are drawn in the faint colour.
                        Txt(
                            date.takeLast(2).toInt().toString(), size = 15,
                            weight = if (selected == date) FontWeight.Bold else FontWeight.Normal,
                            color = if (date.startsWith(month)) BkColor.Ink else BkColor.Faint,
                        )
                        // A small dot whose colour comes from toneColor for this cell's tone.
                        Box(Modifier.size(7.dp).background(toneColor(tone), CircleShape))
                    }
                }
            }
        }
    }
}
