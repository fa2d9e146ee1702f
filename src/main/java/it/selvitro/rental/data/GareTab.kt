/*
 * Two sections of the tenders tab, each giving its own display title.
 */
package it.selvitro.rental.data

/** Le sezioni della tab Gare: le aperte e le mie. */
enum class GareTab {
    Open, Mine;

    val title: String get() = t(if (this == Open) "Aperte" else "Le mie")
}
