/*
 * Draws two private composables. Legend pairs each CalendarLogic.DayTone with a translated label
 * and a dot coloured by toneColor. DayDetail builds a panel from one CalendarDay: a date heading
 * from key, per-model availability, then the day's pickups and returns. It resolves model names
 * through the models list it is given. Neither composable holds state; both read only their
 * inputs.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.GroupRental
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import kotlin.collections.listOfNotNull

// The calendar's colour legend and the detail panel for a selected day.
@Composable
internal fun Legend() {
  Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
    // The list order sets the left-to-right order of the legend entries.
    listOf(
      CalendarLogic.DayTone.Free to t("Libero"),
      CalendarLogic.DayTone.Partial to t("In parte"),
      CalendarLogic.DayTone.Full to t("Esaurito"),
      CalendarLogic.DayTone.Closed to t("Chiuso"),
    ).forEach { (tone, label) ->
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(8.dp)
                .background(toneColor(tone), CircleShape)
        )
        Txt(label, 12, color = BkColor.muted)
      }
    }
  }
}

@Composable
internal fun DayDetail(day: CalendarDay?, key: String, modelId: String?, models: List<RentalModel>, loading: Boolean) {
  // The heading comes from key, so it shows even when day is null.
  NccSectionTitle(Dates.short(key))
  // With no day, a loading indicator appears only while loading; otherwise only the heading shows.
  if (day == null) {
    if (loading) Loading()
    return
  }
  NccGroup {
    // A null modelId shows every model, while a set one shows only the matching model. For
    // example, left=3 and total=5 gives "3 liberi su 5".
    day.models.filter { modelId == null || it.modelId == modelId }.forEach { m ->
      InfoLine(m.name, if (m.closed) t("Chiuso") else tf("%d liberi su %d", m.left, m.total))
    }
  }
  // Pickups are listed before returns, and each move is tagged true for a pickup so the icon, tint
  // and label follow it.
  val moves = day.pickups.map { it to true } + day.returns.map { it to false }
  moves.forEach { (m, pickup) ->
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Icon(
          if (pickup) Icons.Filled.Key else Icons.AutoMirrored.Filled.Undo,
          null,
          Modifier.size(16.dp),
          tint = if (pickup) BkColor.azure2 else NccColor.okInk,
      )
      // listOfNotNull drops null parts, so an unknown time leaves the line starting with the label.
      Txt(
          listOfNotNull(Dates.clock(m.at), t(if (pickup) "Consegna" else "Riconsegna"), m.ref, GroupRental.vehiclesLabel(m.quantity)).joinToString(" · "),
          14,
          FontWeight.SemiBold,
          modifier = Modifier.weight(1f),
      )
      // The model is found by id, and an unmatched id shows empty text.
      Txt(models.firstOrNull { it.id == m.modelId }?.name ?: "", 13, color = BkColor.muted, maxLines = 1)
    }
  }
}
