/*
 * Runs a four-step company sign-up flow for the rental app, together with the small composables it
 * is built from. OnboardingScreen keeps the whole form as one immutable OnboardingForm in Compose
 * state. Each step composable gets the current form and a setter, and every keystroke or toggle
 * replaces the form with a changed copy. OnboardingScreen alone owns step changes, back navigation
 * and error text. On the last step it sends a CompanyIntake to the API, then signs in with the
 * same credentials and passes the token and company id to onClose.
 */
package it.selvitro.rental.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsBike
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ElectricBike
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.AuthResult
import it.selvitro.core.auth.GoTrueAuthStore
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import it.selvitro.rental.DebugScreen
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.VehicleKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The form's "Accedi": signs in through loginAttempt, and drives the caller's busy and error state
 * around the call. A failed sign-in puts its message into error. A
 * successful one leaves error empty and sets nothing else here.
 */
internal fun submitLogin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    auth: GoTrueAuthStore,
    email: MutableState<String>,
    password: MutableState<String>,
) {
    // Set before the coroutine launches, so the caller's UI shows the pending state and drops any
    // old error at once.
    busy.value = true
    error.value = null
    // loginAttempt clears busy after either outcome, so the form can be submitted again.
    scope.launch { loginAttempt(auth, email, password, error, busy) }
}

/** Debug-gallery onboarding persona (see [DebugScreen]). */
private fun debugOnboarding(): OnboardingForm? {
    // With no debug key the screen starts from an empty OnboardingForm.
    val key = DebugScreen.value ?: return null
    // A key such as "onboarding-2" gives step 2. A key without the prefix is parsed whole, so any
    // non-numeric key gives null.
    val step = key.removePrefix("onboarding-").toIntOrNull() ?: return null
    // Every step's fields are filled, so the chosen step shows as if the earlier steps had been
    // completed.
    return OnboardingForm(
        step = step,
        firstName = "Anna",
        lastName = "Ricci",
        businessName = "Noleggio Esempio",
        vatNumber = "IT01234567890",
        city = "Sorrento",
        phone = "+39 333 1234567",
        email = "nuovo@esempio.it",
        password = "prova12345",
        kinds = setOf(VehicleKind.Scooter, VehicleKind.Ebike),
        address = "Via Esempio 1, Sorrento",
        hours = "9–19",
        documents = setOf(OnboardingDocument.Licence),
    )
}

// ── Catalog ──

// ── Login / Onboarding ──

@Composable
fun OnboardingScreen(onClose: (String?, String?) -> Unit) {
    // The API and auth objects come from RentalAppGraph; the final submit uses both.
    val api = RentalAppGraph.api
    val auth = RentalAppGraph.auth
    val scope = rememberCoroutineScope()
    // remember keeps the form across recompositions; debugOnboarding is consulted only when the
    // state is first created.
    var form by remember { mutableStateOf(debugOnboarding() ?: OnboardingForm()) }
    var touched by remember { mutableStateOf(false) }
    // True while createCompany and the sign-in that follows it are running; it drives the button's
    // label and spinner.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()

    // The single write path for the form, passed to each step as ::set, so steps replace the whole
    // form instead of changing fields in place.
    fun set(f: OnboardingForm) { form = f }

    // Going back clears the error so it does not carry into another step. From step 0 it leaves
    // the flow with onClose(null, null). From step 2, for example, it shows step 1 with every
    // entered field kept.
    fun back() {
        touched = false
        error = null
        if (form.step == 0) onClose(null, null) else set(form.copy(step = form.step - 1))
    }
    // Sends the system back gesture through the same logic as the on-screen arrow.
    BackHandler { back() }

    // Continua on steps 0 to 2, in the step or at the bottom: checks that step's fields and moves
    // on only if they pass.
    fun next() {
        error = null
        when (form.step) {
            // If any of the five fields is blank, the step does not advance; a value of only
            // whitespace counts as blank.
            0 -> if (
                listOf(
                    form.businessName, form.vatNumber, form.city,
                    form.phone, form.email,
                ).any { it.isBlank() }
            ) {
                error = "Completa tutti i campi"
            } else {
                set(form.copy(step = 1))
            }
            // fleet is a set, so it never holds duplicates; an empty set keeps the user on step 1.
            1 -> if (form.kinds.isEmpty()) error = "Seleziona almeno una categoria" else set(form.copy(step = 2))
            else -> if (form.address.isBlank()) {
                error = "Inserisci la sede e la dimensione della flotta"
            } else {
                set(form.copy(step = 3))
            }
        }
    }
    // Keyed on the step, so only a step change scrolls to the top; typing changes the form but not
    // the key.
    LaunchedEffect(form.step) { scroll.scrollTo(0) }

    // LayoutBox supplies the available size, which the column fills before being made vertically
    // scrollable.
    LayoutBox { maxW, maxH ->
        val colors = SelviTroTheme.colors
        Column(
            Modifier.size(maxW, maxH).background(colors.bg)
                .statusBarsPadding().navigationBarsPadding().verticalScroll(scroll),
        ) {
            Row(Modifier.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                BackButton(onClose = { back() })
                Spacer(Modifier.width(8.dp))
                SelvitroLogo(width = 150.dp, dark = false)
            }

            StepHeader(form.step)

            Box(Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp)) {
                // Steps 0 to 2 each get next as their Continua callback. Any step above 2 shows the
                // final account fields.
                when (form.step) {
                    0 -> StepAzienda(form, ::set, ::next)
                    1 -> StepFlotta(form, ::set, ::next)
                    2 -> StepSede(form, ::set, ::next)
                    else -> StepConferma(form, ::set)
                }

                // One shared error line sits under whichever step is showing and reads the same
                // state every step writes.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = colors.error, style = Type.label)
                }

                Spacer(Modifier.height(20.dp))
                // Step 3 is the final step; there the button submits instead of advancing.
                val last = form.step == 3
                val loading = submitting
                // loading is checked before last, so during a submit the label reads as in
                // progress; the primary variant shows a spinner instead of the text.
                BkButton(
                    if (loading) "Creo l'account…" else if (last) "Crea account" else "Continua",
                    loading = loading,
                    onClick = {
                        if (last) {
                            error = null
                            // The form's payload: text trimmed, the password as typed.
                            val intake = form.payload()
                            // submitting is set before the coroutine starts, so a second tap
                            // in the meantime creates nothing more.
                            if (submitting) return@BkButton
                            submitting = true
                            scope.launch {
                                // The company is created first. Only after success does the new
                                // contact sign in, and an API failure keeps the screen open with
                                // the returned message as the error.
                                attempt { onboardAccount(api, intake) }.onSuccess {
                                        // A sign-in failure after creation still closes the
                                        // screen, but with no token and no company id. A success
                                        // passes the access token (onboard names no company id).
                                        when (val s = auth.signIn(intake.account.email, intake.account.password)) {
                                            is AuthResult.Success ->
                                                onClose(s.value.accessToken, null)
                                            is AuthResult.Failure ->
                                                onClose(null, null)
                                        }
                                }.onFailure { error = userMessage(it) }
                                // Runs after every outcome, so a failed creation turns the button
                                // back on for a retry.
                                submitting = false
                            }
                        } else {
                            // The same checks as the in-step Continua buttons.
                            next()
                        }
                    },
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Draws one circle per OnboardingStep: past and current steps are filled, past ones show a check
 * mark, and the others show their 1-based number. Below come the current step's title, counter and
 * subtitle. Because of the !!, step must equal some OnboardingStep index or the header throws. For
 * step 1, circle one shows a check, circle two a filled "2", the rest are muted, and the counter
 * reads "Passaggio 2 di 4".
 */
@Composable
private fun StepHeader(step: Int) {
    val colors = SelviTroTheme.colors
    val current = OnboardingStep.values().find { it.index == step }!!
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OnboardingStep.values().forEach { s ->
                val done = s.index < step
                val active = s.index == step
                val bg = if (active || done) colors.primary else colors.surface2
                val fg = if (active || done) colors.onPrimary else colors.muted
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(26.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
                        if (done) Icon(Icons.Filled.Check, null, tint = fg, modifier = Modifier.size(13.dp))
                        else Text("${s.index + 1}", style = Type.caption, fontWeight = FontWeight.SemiBold, color = fg)
                    }
                    // Puts a gap after each circle except the last, so the row has no trailing
                    // space.
                    if (s != OnboardingStep.values().last()) Spacer(Modifier.width(4.dp))
                }
            }
        }
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Bottom) {
            Text(current.title, Modifier.weight(1f), style = Type.heading, color = colors.text)
            // The total of 4 is fixed text and is not counted from OnboardingStep.
            Text("Passaggio ${step + 1} di 4", style = Type.tabLabel, color = colors.muted)
        }
        Spacer(Modifier.height(3.dp))
        Text(current.subtitle, style = Type.label, color = colors.muted)
    }
}

/**
 * Puts an uppercased caption above a BkTextField. Value, onChange, placeholder, icon and keyboard
 * type pass straight through, and the 10dp bottom padding spaces out stacked fields.
 */
@Composable
private fun FormInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String? = null,
    icon: ImageVector? = null,
    type: androidx.compose.ui.text.input.KeyboardType = androidx.compose.ui.text.input.KeyboardType.Text,
) {
    val colors = SelviTroTheme.colors
    Column(Modifier.padding(bottom = 10.dp)) {
        Text(
            label.uppercase(),
            style = Type.caption,
            fontWeight = FontWeight.SemiBold,
            color = colors.muted,
            modifier = Modifier.padding(bottom = 5.dp),
        )
        BkTextField(value, onChange, placeholder = placeholder, leadingIcon = icon, keyboardType = type)
    }
}

/**
 * Holds no state of its own: the caller decides selected and what onClick changes. Selection
 * switches the background, uses a 2dp primary border instead of a 1dp neutral one, tints the icon,
 * and adds a trailing check. A null icon or subtitle leaves no empty gap.
 */
@Composable
private fun SelTile(
    selected: Boolean,
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    onClick: () -> Unit,
) {
    val colors = SelviTroTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) colors.primarySoft else colors.surface)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) colors.primary else colors.border,
                RoundedCornerShape(12.dp),
            )
            .clickable { onClick() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let {
            Icon(it, null, tint = if (selected) colors.primary else colors.muted, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, style = Type.label, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(subtitle, style = Type.caption, color = colors.muted)
        }
        if (selected) {
            Icon(Icons.Filled.CheckCircle, null, tint = colors.primary, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * Each field's onChange writes a copy of form with just that one field replaced. The checks for
 * moving on live in the onContinue passed in by OnboardingScreen.
 */
@Composable
private fun StepAzienda(form: OnboardingForm, set: (OnboardingForm) -> Unit, onContinue: () -> Unit) {
    Column {
        FormInput("Nome noleggio", form.businessName, { set(form.copy(businessName = it)) }, "Noleggio …")
        FormInput("Partita IVA", form.vatNumber, { set(form.copy(vatNumber = it)) }, "IT00000000000", icon = Icons.Filled.Phone)
        FormInput(
            "Sede principale", form.city, { set(form.copy(city = it)) },
            "Città / Comune", icon = Icons.Filled.Place,
        )
        FormInput(
            "Telefono", form.phone, { set(form.copy(phone = it)) },
            "+39 …", icon = Icons.Filled.Call, type = androidx.compose.ui.text.input.KeyboardType.Phone,
        )
        FormInput(
            "Email di contatto", form.email, { set(form.copy(email = it)) },
            "nome@azienda.it", icon = Icons.Filled.Mail, type = androidx.compose.ui.text.input.KeyboardType.Email,
        )
        Spacer(Modifier.height(4.dp))
        BkButton("Continua", onClick = onContinue)
    }
}

/**
 * Vehicle categories allow several choices, and onContinue from the caller decides whether to
 * advance.
 */
@Composable
private fun StepFlotta(form: OnboardingForm, set: (OnboardingForm) -> Unit, onContinue: () -> Unit) {
    val colors = SelviTroTheme.colors
    Column {
        Text("Categorie di mezzi che gestisci *", style = Type.label, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each option gets weight 1f, so the row is split evenly among all
            // COMPANY_KIND_OPTIONS.
            COMPANY_KIND_OPTIONS.forEach { k ->
                val sel = k.kind in form.kinds
                // Tapping a selected kind removes it and tapping an unselected one adds it; for
                // example {Scooter} becomes {Scooter, Car} after tapping Car.
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) colors.primarySoft else colors.surface)
                        .border(
                            if (sel) 2.dp else 1.dp,
                            if (sel) colors.primary else colors.border,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable { set(form.copy(kinds = if (sel) form.kinds.minus(k.kind) else form.kinds.plus(k.kind))) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                        Icon(kindIcon(k.kind), null, tint = if (sel) colors.primary else colors.muted, modifier = Modifier.size(26.dp))
                    }
                    Text(k.label, Modifier.padding(bottom = 10.dp), style = Type.caption, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        BkButton("Continua", onClick = onContinue)
    }
}

/**
 * Collects the contact's first name, last name and password. This step has no continue button of
 * its own, so OnboardingScreen's bottom button does the submit.
 */
@Composable
private fun StepConferma(form: OnboardingForm, set: (OnboardingForm) -> Unit) {
    Column {
        FormInput("Nome", form.firstName, { set(form.copy(firstName = it)) }, "Nome")
        FormInput("Cognome", form.lastName, { set(form.copy(lastName = it)) }, "Cognome")
        Text(
            "Scegli una password di almeno 8 caratteri. Ti serve per accedere al pannello Ruotaviva.",
            Modifier.padding(bottom = 12.dp),
            style = Type.caption,
            color = SelviTroTheme.colors.muted,
        )
        FormInput("Password", form.password, { set(form.copy(password = it)) }, "Almeno 8 caratteri")
    }
}

/**
 * The key sits on the left and a weighted spacer pushes the value to the right; a null value
 * prints an em dash.
 */
@Composable
private fun SummaryRow(k: String, v: String?) {
    val colors = SelviTroTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Text(k, style = Type.caption, color = colors.muted)
        Spacer(Modifier.weight(1f))
        Text(v ?: "—", style = Type.caption, fontWeight = FontWeight.Medium)
    }
}

// ── Shared pieces ──

@Composable
private fun BackButton(onClose: () -> Unit) {
    // A 40dp rounded tile that calls onClose on tap; the content description gives the arrow a
    // spoken label.
    val colors = SelviTroTheme.colors
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(colors.surface).clickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Indietro", tint = colors.text)
    }
}

/**
 * variant picks the colours by string: ghost, danger and inactive are named, and any other string,
 * the default included, gets the primary look.
 */
@Composable
private fun BkButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    variant: String = "primary",
) {
    val colors = SelviTroTheme.colors
    val (bg, fg, border) = when (variant) {
        "ghost" -> Triple(Color.Transparent, colors.text, colors.border)
        "danger" -> Triple(colors.error, Color.White, Color.Transparent)
        "inactive" -> Triple(colors.muted, Color.White, Color.Transparent)
        else -> Triple(colors.primary, colors.onPrimary, Color.Transparent)
    }
    Box(
        Modifier.fillMaxWidth().height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (border != Color.Transparent) Modifier.border(1.dp, border, RoundedCornerShape(12.dp)) else Modifier)
            .then(if (enabled && !loading) Modifier.clickable { onClick() } else Modifier)
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f },
        contentAlignment = Alignment.Center,
    ) {
        // Only the primary variant swaps its text for a spinner while loading; other variants keep
        // showing their text but still ignore taps.
        if (loading && variant == "primary") {
            CircularProgressIndicator(color = fg, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
        } else {
            Text(text, color = fg, style = Type.buttonLabel)
        }
    }
}

/** The operating address; onContinue from the caller decides whether to advance. */
@Composable
private fun StepSede(form: OnboardingForm, set: (OnboardingForm) -> Unit, onContinue: () -> Unit) {
    Column {
        FormInput("Sede operativa *", form.address, { set(form.copy(address = it)) }, "Via … (dove operi)", icon = Icons.Filled.Place)
        BkButton("Continua", onClick = onContinue)
    }
}

// ── The names this flow uses, on the app's palette, brand and fields ──

private object SelviTroTheme {
    val colors = SelviTroColors
}

private object SelviTroColors {
    val bg = BkColor.screen
    val surface = BkColor.card
    val surface2 = BkColor.card2
    val primary = BkColor.azure
    val primarySoft = BkColor.azure.copy(alpha = 0.12f)
    val onPrimary = Color.White
    val text = BkColor.ink
    val muted = BkColor.muted
    val border = BkColor.border
    val error = BkColor.danger
}

private object Type {
    val heading = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold)
    val label = TextStyle(fontSize = 14.sp)
    val caption = TextStyle(fontSize = 12.sp)
    val tabLabel = TextStyle(fontSize = 11.sp)
    val buttonLabel = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** The steps of this flow, titled with the sign-up's own texts. */
private enum class OnboardingStep(val index: Int) {
    Azienda(0), Flotta(1), Sede(2), Conferma(3);

    val title: String
        get() = when (this) {
            Azienda -> t("La tua attività"); Flotta -> t("Cosa noleggi?")
            Sede -> t("Dove si ritirano i mezzi?"); Conferma -> t("Controlla e invia")
        }
    val subtitle: String
        get() = when (this) {
            Azienda -> t("I dati con cui SelviTro ti verifica e ti paga.")
            Flotta -> t("Scegli i tipi di mezzi, anche più di uno. Solo mezzi senza conducente.")
            Sede -> t("La sede in cui il cliente ritira e riconsegna. La consegna in hotel o al porto si imposta dopo.")
            Conferma -> t("SelviTro verifica i dati e ti scrive appena l'account è attivo.")
        }
}

private class KindOption(val kind: VehicleKind, val label: String)

private val COMPANY_KIND_OPTIONS: List<KindOption> get() = VehicleKind.entries.map { KindOption(it, it.title) }

@Composable
private fun LayoutBox(content: @Composable (Dp, Dp) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) { content(maxWidth, maxHeight) }
}

@Composable
private fun SelvitroLogo(width: Dp, dark: Boolean) {
    RentalBrand(width)
}

@Composable
private fun BkTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String?,
    leadingIcon: ImageVector?,
    keyboardType: androidx.compose.ui.text.input.KeyboardType,
) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        placeholder = placeholder?.let { { Text(it, color = BkColor.faint) } },
        leadingIcon = leadingIcon?.let { { Icon(it, null, tint = BkColor.muted) } },
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
    )
}
