/*
 * Lists the documents a renter is asked for; admin is the fixed label sent in the payload, while
 * title is what t returns for its phrase.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.t

/** Documenti chiesti al noleggiatore. */
enum class OnboardingDocument(val admin: String) {
    Licence(admin = "Licenza o SCIA di noleggio"),
    Insurance(admin = "Assicurazione flotta"),
    Registration(admin = "Libretti dei mezzi");

    val title: String
        get() = when (this) {
            Licence -> t("Licenza o SCIA di noleggio")
            Insurance -> t("Assicurazione della flotta")
            Registration -> t("Libretti dei mezzi a motore")
        }
}
