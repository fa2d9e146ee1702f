/*
 * Chat with customers and the staff: the thread list, one thread with its messages, and a
 * message that may carry a service recap.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatThread(
    val id: String,
    val title: String = "",
    val kind: String? = null,
    val closed: Boolean = false,
    val unread: Boolean = false,
    val bookingId: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
)

@Serializable
data class ChatDetail(
    val title: String = "",
    val kind: String? = null,
    val closed: Boolean = false,
    val booking: ChatBooking? = null,
    val otherReadUpTo: String? = null,
    val messages: List<ChatMessage> = emptyList(),
)

@Serializable
data class ChatBooking(
    val ref: String? = null,
    val customerName: String? = null,
    val productName: String? = null,
    val subtitle: String? = null,
)

/** A recap that can't be read leaves the message shown without its card. */
@Serializable
data class ChatMessage(
    val id: String,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String = "",
    val createdAt: String? = null,
    val mine: Boolean = false,
    @Serializable(with = LenientRecapSerializer::class)
    val recap: ServiceRecap? = null,
)
