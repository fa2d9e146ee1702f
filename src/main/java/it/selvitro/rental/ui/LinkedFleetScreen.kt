/*
 * Shows a welcome screen for an account whose vehicle models are already linked: a greeting, the
 * model count, one card per model and a footer button that calls onContinue. The page takes the
 * height the footer leaves free, so the button stays at the bottom.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPageWidth
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf

@Composable
fun LinkedFleetScreen(account: Account, onContinue: () -> Unit) {
    // navigationBarsPadding keeps the footer button clear of the system navigation bar.
    Column(Modifier.fillMaxSize().navigationBarsPadding()) {
        // weight(1f) gives the page all the column height left after the footer is measured.
        NccPage(
            width = NccPageWidth.Reading, modifier = Modifier.weight(1f),
            header = {}
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    RentalBrand(size = 96.dp, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp))
                    // The name falls back from firstName to businessName, then to an empty string
                    // when both are null. For example, a null firstName with businessName "Rossi
                    // Srl" passes "Rossi Srl" to tf.
                    Txt(
                        tf("Ciao, %@", account.firstName ?: account.businessName ?: ""),
                        size = 28, weight = FontWeight.Bold
                    )
                    // The number comes from models.size, so an account with no models shows 0 here
                    // and no cards below.
                    Txt(
                        tf("I tuoi %d modelli sono già collegati: non devi rifarli. Le richieste arrivano qui.", account.models.size),
                        size = 15, color = it.selvitro.core.design.BkColor.muted
                    )
                    account.models.forEach { m ->
                        NccCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon has a null content description, so screen readers skip
                                // it and rely on the text beside it.
                                Icon(kindIcon(m.vehicleKind), null, Modifier.size(22.dp), tint = it.selvitro.core.design.BkColor.azure)
                                Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Txt(m.name, size = 15, weight = FontWeight.SemiBold)
                                    // The singular label is used only when vehicles is exactly 1.
                                    // For example, 0 gives "0 mezzi" and 3 gives "3 mezzi".
                                    Txt(
                                        if (m.vehicles == 1) t("1 mezzo") else tf("%d mezzi", m.vehicles),
                                        size = 13, color = it.selvitro.core.design.BkColor.muted
                                    )
                                }
                                ModelStatusPill(m.status)
                            }
                        }
                    }
                }
            }
        }
        LayoutBoxFooter {
            // The test tag lets UI tests find this button.
            NccButton(t("Inizia"), style = NccButtonStyle.Navy, onClick = onContinue, modifier = Modifier.testTag("linked-continue"))
        }
    }
}
