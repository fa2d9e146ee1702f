/*
 * Loading state of the opt-in screen, where only Failed carries a message.
 */
package it.selvitro.rental.ui

/** Stato del caricamento sulla schermata di opt-in. */
sealed interface OptInLoad {
    data object Loading : OptInLoad
    data object Ready : OptInLoad
    data object NotReady : OptInLoad
    data class Failed(val message: String) : OptInLoad
}
