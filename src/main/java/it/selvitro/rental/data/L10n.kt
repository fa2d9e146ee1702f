/*
 * Loads one language's section of a JSON asset into a shared string table; load reads the asset
 * and hands it to parse. Any read or parse failure leaves an empty table.
 */
package it.selvitro.rental.data

import android.content.Context
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Flat translation table for one language, loaded from the "l10n.json" asset. */
object L10n {

    /**
     * Volatile so that a table replaced by load is visible to other threads.
     */
    @Volatile
    var table: Map<String, String> = emptyMap()

    fun load(context: Context, language: String = Locale.getDefault().language) {
        table = runCatching {
            val raw = context.assets.open("l10n.json").bufferedReader().use { it.readText() }
            parse(raw, language)
        }.getOrElse { emptyMap() }
    }

    fun parse(raw: String, language: String): Map<String, String> {
        val root = Json.parseToJsonElement(raw).jsonObject
        // A missing or non-object language section gives an empty map instead of throwing.
        val section = root[language] as? JsonObject ?: return emptyMap()
        return section.mapValues { it.value.jsonPrimitive.content }
    }
}
