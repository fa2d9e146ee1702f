/*
 * Each call builds a request from a path, an HTTP method, a query map and an optional JSON body
 * encoded with bkJson, then passes it to raw, which returns the response as a string. That string
 * is decoded into a response type, and some calls return only one field of a wrapper type. Any
 * decoding failure becomes ApiError.Decoding carrying the exception message, or an empty string
 * when the message is null.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException

/**
 * Holds no fields, so calls share no state and can run in any order.
 */
class ApiClient {

    // Termini contrattuali (/contract-terms).
    suspend fun saveContractTerms(terms: ContractTerms): ContractTermsPayload {
        val raw = raw("contract-terms", method = "PUT", query = emptyMap(), body = bkJson.encodeToJsonElement(ContractTerms.serializer(), terms))
        // Both exception types are caught so every decode failure reaches callers as the same
        // ApiError.Decoding.
        return try { bkJson.decodeFromString<ContractTermsPayload>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Chat (/chat). Lista thread, dettaglio, invia messaggio o apri conversazione.
    suspend fun threads(): List<ChatThread> {
        val raw = raw("chat", method = "GET", query = emptyMap(), body = null)
        val r = try { bkJson.decodeFromString<ChatsR>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
        // The ChatsR wrapper is dropped and only its thread list is returned.
        return r.threads
    }

    suspend fun chat(threadId: String): ChatDetail {
        // threadId goes into the path exactly as given, with no encoding or check.
        val raw = raw("chat/$threadId", method = "GET", query = emptyMap(), body = null)
        try { return bkJson.decodeFromString<ChatDetail>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Senza threadId il messaggio apre una nuova conversazione con contract "admin_operator".
    suspend fun send(threadId: String?, body: String): String {
        // The second argument depends on threadId: send(null, "Ciao") sends a null thread with
        // "admin_operator", while send("t1", "Ciao") sends "t1" with null.
        val r = raw("chat", method = "POST", query = emptyMap(), body = bkJson.encodeToJsonElement(SendB.serializer(), SendB(
            threadId,
            if (threadId == null) "admin_operator" else null,
            body)))
        // Returning the threadId from the response lets a caller that passed null learn the id of
        // the new conversation.
        try { return bkJson.decodeFromString<SendR>(r).threadId } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Recap servizi (/service-recap).

    /** Invia l'azione sul recap [id]. Ritorna il recap. */
    suspend fun answerRecap(id: String, action: String, serviceId: String? = null, note: String? = null): ServiceRecap {
        // serviceId and note default to null and are passed through unchanged, so callers can omit
        // them.
        val r = raw("service-recap/$id", method = "POST", query = emptyMap(), body = bkJson.encodeToJsonElement(RecapB.serializer(),
            RecapB(action, serviceId, note)))
        try { return bkJson.decodeFromString<RecapR>(r).recap } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Partner (/ext/counterparts).
    suspend fun counterparts(): CounterpartsResponse {
        // Every call sends the fixed query all=1, and callers cannot change it.
        val raw = raw("ext/counterparts", method = "GET", query = mapOf("all" to "1"), body = null)
        return try { bkJson.decodeFromString<CounterpartsResponse>(raw) } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    // Crea un partner (POST /ext/counterparts).
    suspend fun createCounterpart(body: CounterpartBody): Counterpart {
        val raw = raw("ext/counterparts", method = "POST", query = emptyMap(),
            body = bkJson.encodeToJsonElement(CounterpartBody.serializer(), body))
        // Only the created partner inside the CounterpartR wrapper is returned.
        try { return bkJson.decodeFromString<CounterpartR>(raw).counterpart } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }
}
