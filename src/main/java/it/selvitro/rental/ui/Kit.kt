/*
 * The small pieces the screens share: text, form fields and pickers, rows of a card, page headers,
 * loading and error states, the bottom-sheet frame and the brand mark. Test tags passed to a field
 * or a picker sit on the node a test types into or taps.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccSheet
import it.selvitro.rental.R
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.t
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.delay
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.ElectricBike
import it.selvitro.rental.data.VehicleKind

private val fieldShape = RoundedCornerShape(12.dp)

/** Adds a test tag when there is one. */
private fun Modifier.tagged(tag: String?): Modifier = if (tag == null) this else testTag(tag)

/** Text of [size] sp; [maxLines] cuts it with an ellipsis. */
@Composable
fun Txt(
    text: String,
    size: Int = 15,
    weight: FontWeight = FontWeight.Normal,
    color: Color = BkColor.ink,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
    italic: Boolean = false,
) {
    Text(
        text, modifier,
        color = color, fontSize = size.sp, fontWeight = weight,
        fontStyle = if (italic) FontStyle.Italic else null,
        textAlign = align, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
    )
}

/** The small label over a field or a picker. */
@Composable
fun FieldLabel(label: String) {
    Txt(label, 13, FontWeight.SemiBold, BkColor.muted)
}

/** A text field under its [label]; [masked] hides what is typed, [minHeight] in dp makes it grow. */
@Composable
fun FieldBox(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    masked: Boolean = false,
    minHeight: Int = 0,
    tag: String? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        OutlinedTextField(
            value, onChange, Modifier.fillMaxWidth().heightIn(min = minHeight.dp).tagged(tag),
            placeholder = placeholder?.let { { Text(it, color = BkColor.faint) } },
            visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = capitalization,
                keyboardType = if (masked) KeyboardType.Password else keyboardType,
            ),
            singleLine = minHeight == 0,
            shape = fieldShape,
            colors = fieldColors(),
        )
    }
}

/** A multi-line field of a fixed [height]. */
@Composable
fun LongField(value: String, onChange: (String) -> Unit, height: Dp, tag: String) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().height(height).testTag(tag),
        shape = fieldShape, colors = fieldColors(),
    )
}

@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = BkColor.azure, unfocusedBorderColor = BkColor.border,
    focusedContainerColor = BkColor.card, unfocusedContainerColor = BkColor.card,
)

/** A [label] and the chosen [text] in a field-like box that opens a picker when tapped. */
@Composable
private fun PickBox(label: String, text: String, tag: String?, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(fieldShape)
                .background(BkColor.card).border(1.dp, BkColor.border, fieldShape)
                .clickable(onClick = onClick).tagged(tag)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Txt(text, 16, modifier = Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, null, tint = BkColor.muted)
        }
    }
}

/** Picks one of [options] (value to its text) from a menu. */
@Composable
fun <T> PickerRow(
    label: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    testTag: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        PickBox(label, options.firstOrNull { it.first == selected }?.second.orEmpty(), testTag) { open = true }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/** Midnight UTC of an ISO day, as the date picker counts it. */
private fun utcMillis(day: String?): Long? =
    Dates.parse(day)?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()

/** Picks an ISO day no earlier than [min] in a date-picker dialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateRow(
    label: String,
    value: String,
    min: String? = null,
    onChange: (String) -> Unit,
    testTag: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    PickBox(label, Dates.short(value), testTag) { open = true }
    if (!open) return
    val first = utcMillis(min)
    val state = rememberDatePickerState(
        initialSelectedDateMillis = utcMillis(value),
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) = first == null || utcTimeMillis >= first
        },
    )
    DatePickerDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = {
                open = false
                state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
            }) { Txt(t("OK"), 15, FontWeight.SemiBold, BkColor.Azure2) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Txt(t("Annulla"), 15, color = BkColor.Azure2) } },
    ) { DatePicker(state) }
}

/** A [title] with a switch; the whole row toggles and carries [tag]. */
@Composable
fun ToggleRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    weight: FontWeight = FontWeight.Medium,
    tag: String? = null,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .tagged(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(title, 15, weight, if (enabled) BkColor.ink else BkColor.faint, Modifier.weight(1f))
        Switch(
            checked, onCheckedChange = null, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = BkColor.azure, checkedThumbColor = Color.White),
        )
    }
}

/** A selectable chip with [title]. */
@Composable
fun ChoiceChip(
    title: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    onClick: () -> Unit,
) {
    FilterChip(
        selected, onClick,
        label = { Txt(title, 14, FontWeight.Medium, if (selected) BkColor.azure2 else BkColor.ink, maxLines = 1) },
        modifier = modifier.tagged(testTag),
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = BkColor.azure.copy(alpha = 0.12f)),
    )
}

/** A [label] and its [value] on one line of a group. */
@Composable
fun InfoLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Txt(label, 15, color = BkColor.muted)
        Txt(value, 15, FontWeight.Medium, modifier = Modifier.weight(1f), align = TextAlign.End)
    }
}

/** A muted note with an icon before it. */
@Composable
fun NoteRow(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint = BkColor.muted)
        Txt(text, 14, color = BkColor.muted)
    }
}

/** An error message in red. */
@Composable
fun ErrorText(text: String, tag: String? = null) {
    Txt(text, 14, FontWeight.Medium, BkColor.danger, Modifier.tagged(tag))
}

/** A spinner where content is still loading. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BkColor.azure)
    }
}

/** A load that failed: its [message] and a button that tries again. */
@Composable
fun LoadError(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Txt(message, 15, color = BkColor.danger, align = TextAlign.Center)
        NccButton(t("Riprova"), NccButtonStyle.Outline, onClick = onRetry)
    }
}

/** The back button of a pushed screen. */
@Composable
fun BackArrow(onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector = Icons.AutoMirrored.Filled.ArrowBack) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(icon, t("Indietro"), tint = BkColor.azure2)
    }
}

/** The large title of a tab's page. */
@Composable
fun RootHeader(title: String) {
    Txt(title, 30, FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

/** The header of a screen opened from another: back button, [kicker] and [title]. */
@Composable
fun PushHeader(title: String, kicker: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BackArrow(onBack)
        Column(Modifier.weight(1f)) {
            Txt(kicker, 13, FontWeight.SemiBold, BkColor.muted)
            Txt(title, 24, FontWeight.Bold, maxLines = 2)
        }
    }
}

/** A bottom sheet titled [title] whose Annulla calls [onClose]. */
@Composable
fun SheetFrame(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    NccSheet(title, onClose, t("Annulla"), content, primary = {})
}

/** The SelviTro mark, [size] wide. */
@Composable
fun RentalBrand(size: Dp, modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.selvitro_logo), "SelviTro", modifier.size(size))
}

/** Runs [block] every [periodMs] while the screen is resumed, at once on resuming if [immediate]. */
@Composable
fun ResumedLoop(key: Any?, periodMs: Long, immediate: Boolean, block: suspend () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latest by rememberUpdatedState(block)
    LaunchedEffect(key, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!immediate) delay(periodMs)
            while (true) {
                latest()
                delay(periodMs)
            }
        }
    }
}

/** The icon of a vehicle kind, shared by the fleet, the gare and the sign-up. */
fun kindIcon(k: VehicleKind) = when (k) {
    // The when is an expression with no else branch, so it must stay exhaustive over VehicleKind;
    // a new kind needs a branch here before the code compiles.
    VehicleKind.Car -> Icons.Filled.DirectionsCar
    VehicleKind.Scooter -> Icons.Filled.TwoWheeler
    VehicleKind.Bike -> Icons.Filled.DirectionsBike
    VehicleKind.Ebike -> Icons.Filled.ElectricBike
}
