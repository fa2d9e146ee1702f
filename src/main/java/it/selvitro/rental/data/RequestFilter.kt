/*
 * Filters for listing requests, each with a fixed string id and a display label.
 */
package it.selvitro.rental.data

enum class RequestFilter(val id: String) {
    Open("open"),
    Awaiting("awaiting"),
    Confirmed("confirmed");

    /**
     * Computed on each access by passing the Italian text through t().
     */
    val title: String
        get() = t(when (this) {
            Open -> "Da rispondere"
            Awaiting -> "In attesa di acconto"
            Confirmed -> "Confermati"
        })
}
