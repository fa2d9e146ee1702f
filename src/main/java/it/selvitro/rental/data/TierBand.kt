package it.selvitro.rental.data

/** The price bands of a season: the net per day from minDays days of rental on. */
enum class TierBand(val minDays: Int) {
    One(1), Three(3), Seven(7),
}
