/*
 * Tap destinations built by PushRouter; Requests may lack an id, while Chat and Gara always carry
 * one.
 */
package it.selvitro.rental.push

/**
 * Destinazione "di tap" derivata dal payload FCM.
 */
sealed interface PushRoute {
    data class Requests(val requestId: String?) : PushRoute
    data class Chat(val threadId: String) : PushRoute
    data class Gara(val jobId: String) : PushRoute
    data object Fleet : PushRoute
}
