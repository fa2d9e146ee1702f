package it.selvitro.rental.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/** Blocco che passa la richiesta a [DemoBackend] e ne restituisce la risposta. */
internal fun demoRequestBlock(
    demo: DemoBackend,
    path: String,
    method: String,
    query: Map<String, String>,
    body: JsonElement?,
): suspend CoroutineScope.() -> Pair<Int, String> =
    { demo.handle(path, method, query, body) }
