/*
 * Decodes an optional ServiceRecap leniently. A JSON null, or any JSON value that does not decode
 * as a ServiceRecap, becomes null instead of an error. Encoding and the descriptor use the
 * standard nullable serializer, and decoders other than JSON get that strict path too.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

/**
 * Decodifica lenient di ServiceRecap: se il payload arriva in un formato
 * imprevisto, ritorna null invece di far fallire la decodifica.
 */
object LenientRecapSerializer : KSerializer<ServiceRecap?> {
    private val inner = ServiceRecap.serializer().nullable
    override val descriptor: SerialDescriptor = inner.descriptor

    override fun serialize(encoder: Encoder, value: ServiceRecap?) = inner.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): ServiceRecap? {
        val jd = decoder as? JsonDecoder ?: return inner.deserialize(decoder)
        val element = jd.decodeJsonElement()
        if (element is JsonNull) return null
        // The element has already been read whole from the stream, so a failed decode is caught
        // here and returns null. For example, a string where an object was expected yields null,
        // and the decoding around it carries on.
        return runCatching {
            bkJson.decodeFromJsonElement(ServiceRecap.serializer(), element)
        }.getOrNull()
    }
}
