package it.selvitro.rental.ui

import android.net.Uri
import java.util.UUID

/** Un danno da segnalare, con nota e foto. */
data class DamageDraft(
    val id: String = UUID.randomUUID().toString(),
    val note: String,
    val photos: List<Uri>,
)
