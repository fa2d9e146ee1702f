/*
 * Serves an in-memory imitation of the rental app's HTTP API. handle splits a path into segments
 * and dispatches on the first one, then reads and changes the nested maps and lists in db. It
 * returns an HTTP status code paired with a JSON string. All state lives in db, which is built
 * once from the seed through DemoSeed.resolve with the injected clock, plus a counter that mints
 * ids. Because handle is synchronized and every other member is reached only from it, two requests
 * never interleave. Derived figures are recomputed on every call rather than stored, so they
 * always reflect the latest changes: fleet size from plates, whether a request can be answered,
 * calendar availability, external-rental ledgers and contract state.
 */
package it.selvitro.rental.data

import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Finto backend usato dalla modalità demo: risponde in memoria alle stesse rotte
 * dell'app, senza rete.
 *
 * Lo stato vive in memoria (`db`) e si costruisce a partire dal seed.
 */
@Suppress("UNCHECKED_CAST")
class DemoBackend(
    seed: String,
    private val imageBase: String,
    private val mediaDir: File?,
    private val now: () -> Instant = { DemoSeed.demoNow },
) {
    // Root of all demo state. Keys such as models, requests, contracts or handovers are created on
    // first access by list and obj, so a seed that leaves one out still works. The cast requires
    // the resolved seed to be a JSON object.
    private val db: MutableMap<String, Any?> =
        DemoSeed.resolve(Json.parseToJsonElement(seed).toAny(), now(), imageBase) as MutableMap<String, Any?>

    // One shared sequence for every id that uuid mints, whatever the prefix. It starts at 100 and
    // only grows, so the first generated id ends in 000000000101 and no id repeats within one
    // instance.
    private var counter = 100

    // Single entry point, returning (status, JSON body). Synchronization keeps the shared mutable
    // maps and the id counter from being touched by two calls at once. Most routes do not check
    // the HTTP method; for example, any non-GET call to models without an id creates a model.
    @Synchronized
    fun handle(
        path: String,
        method: String,
        query: Map<String, String>,
        body: JsonElement?,
    ): Pair<Int, String> {
        // A body that is absent or is not a JSON object becomes an empty map. Every input[...]
        // lookup below then yields null instead of failing.
        val input: Map<String, Any?> = body?.toAny() as? Map<String, Any?> ?: emptyMap()
        // Empty segments are dropped, so "/models/", "models" and "//models" all give [models].
        // For example, "/requests/r1/contract/pdf" becomes [requests, r1, contract, pdf].
        val p = path.split("/").filter { it.isNotEmpty() }
        // The clock is read once per call, so every timestamp and time check in one request uses
        // the same instant.
        val instant = now()
        // Branches that write return fail(...) inside a lambda or an elvis exit handle at once
        // with that error. Unknown or empty first segments fall through to 404.
        return when (p.firstOrNull()) {
            "account" -> {
                // Reads the stored account object and adds the computed model list. The change is
                // made on a copy, so the stored account map is not altered.
                if (p.size == 1) json(obj("account").toMutableMap().apply { put("models", modelsView()) })
                else if (p.getOrNull(1) == "delete") {
                    // Deletion only checks that a non-empty password string was sent. Nothing is
                    // removed from db; the reply only reports success.
                    val password = input["password"] as? String
                    if (password.isNullOrEmpty()) fail(422, "wrong_password", "Password non corretta.")
                    else json(mapOf("ok" to true, "deleted" to true))
                } else fail(404, "not_found", "Non trovato.")
            }

            "models" -> {
                if (p.size == 1) {
                    // Without an id, GET lists models with their computed vehicle counts, and any
                    // other method creates a model.
                    if (method == "GET") json(mapOf("models" to modelsView()))
                    else {
                        // At least one season is required. A seasons value that is not a list of
                        // objects counts as none and gets 400.
                        val seasons = input["seasons"] as? List<Map<String, Any?>> ?: emptyList()
                        if (seasons.isEmpty()) fail(400, "missing_net", "Senza netti il modello non si carica.")
                        else {
                            // A new model starts as a draft with no units. Absent fields get
                            // defaults: empty name and description, scooter kind, capacity 1,
                            // same_level fuel. The requirement, deposit and km groups are always
                            // created, even when all their values are null. kmUnlimited and
                            // halfDayEnabled are true only for a literal JSON true.
                            val m = mutableMapOf<String, Any?>(
                                "id" to uuid("1"), "name" to (input["name"] ?: ""),
                                "kind" to (input["kind"] ?: "scooter"), "status" to "draft",
                                "pauseReason" to null, "pauseMessage" to null,
                                "description" to (input["description"] ?: ""),
                                "locationSlug" to input["locationSlug"],
                                "images" to (input["images"] ?: ArrayList<Any>()),
                                "vehicles" to 0,
                                "dailyCapacity" to (input["dailyCapacity"] ?: 1L),
                                "plates" to ArrayList<Any>(),
                                "requirements" to mapOf(
                                    "minAge" to input["minAge"],
                                    "licenceCategory" to input["licenceCategory"],
                                    "licenceYears" to input["licenceYears"],
                                ),
                                "deposit" to mapOf("securityDeposit" to input["securityDeposit"], "excessAmount" to input["excessAmount"]),
                                "fuelPolicy" to (input["fuelPolicy"] ?: "same_level"),
                                "km" to mapOf(
                                    "limitPerDay" to input["kmLimitPerDay"], "extraNet" to input["kmExtraNet"],
                                    "unlimited" to (input["kmUnlimited"] == true),
                                ),
                                "halfDayEnabled" to (input["halfDayEnabled"] == true),
                                "seasons" to seasons.withIds(),
                            )
                            // The stored map is the same object sent back in the reply, so later
                            // updates through find change exactly this entry.
                            list("models").add(m)
                            json(mapOf("model" to m), 201)
                        }
                    }
                } else {
                    // With an id, every method updates the model in place. The simple fields are
                    // copied only when the body carries a non-null value, so omitted keys keep
                    // their old values.
                    val m = find(list("models"), p[1]) ?: return fail(404, "not_found", "Modello non trovato.")
                    for (k in listOf("name", "description", "dailyCapacity", "fuelPolicy", "halfDayEnabled", "images")) {
                        if (input[k] != null) m[k] = input[k]
                    }
                    // The requirement, deposit and km groups are each replaced as a whole when any
                    // one of their fields is sent, so fields not resent become null. For example,
                    // sending only minAge clears licenceCategory and licenceYears.
                    if (listOf("minAge", "licenceCategory", "licenceYears").any { input[it] != null }) {
                        m["requirements"] = mapOf("minAge" to input["minAge"], "licenceCategory" to input["licenceCategory"], "licenceYears" to input["licenceYears"])
                    }
                    if (input["securityDeposit"] != null || input["excessAmount"] != null) {
                        m["deposit"] = mapOf("securityDeposit" to input["securityDeposit"], "excessAmount" to input["excessAmount"])
                    }
                    if (input["kmLimitPerDay"] != null || input["kmExtraNet"] != null || input["kmUnlimited"] != null) {
                        m["km"] = mapOf("limitPerDay" to input["kmLimitPerDay"], "extraNet" to input["kmExtraNet"], "unlimited" to (input["kmUnlimited"] == true))
                    }
                    // Sending seasons replaces all of them, keeping ids the client sends, and then
                    // re-evaluates the price rule on the first season only.
                    val seasons = input["seasons"] as? List<Map<String, Any?>>
                    if (seasons != null) {
                        m["seasons"] = seasons.withIds()
                        val tiers = (seasons.firstOrNull()?.get("tiers") as? List<Map<String, Any?>>) ?: emptyList()
                        // The base price is the netPerDay of the tier whose minDays is 1, and 0
                        // when no tier has minDays 1. For example, tiers [{minDays:3,
                        // netPerDay:15}, {minDays:1, netPerDay:18}] give 18.
                        val base = tiers.find { num(it["minDays"]).toInt() == 1 }?.let { num(it["netPerDay"]) } ?: 0.0
                        // Below 20 the model is paused for price_too_low whatever its status was.
                        // At 20 or more, only a pause caused by this same rule is lifted back to
                        // published; other pauses stay. A base of 18 pauses the model, and a later
                        // update with 25 publishes it again.
                        if (base < 20.0) {
                            m["status"] = "paused"; m["pauseReason"] = "price_too_low"
                        } else if (m["pauseReason"] == "price_too_low") {
                            m["status"] = "published"; m["pauseReason"] = null; m["pauseMessage"] = null
                        }
                    }
                    // Replies through modelsView so that vehicles reflects the current plates
                    // rather than the stored field.
                    json(mapOf("model" to modelsView().first { it["id"] == m["id"] }))
                }
            }

            "requests" -> {
                if (p.size == 1) {
                    // Each request goes through view. Documents and contract status are exposed
                    // only when the request is paid and a contract record with a contractStatus
                    // exists; otherwise both are null.
                    val out = list("requests").map { r ->
                        val signed = r["paid"] == true && contractOf(r["id"] as? String)["contractStatus"] != null
                        view(r, instant).toMutableMap().apply {
                            put("documentsStatus", if (signed) contractOf(r["id"] as? String)["documentsStatus"] else null)
                            put("contractStatus", if (signed) contractOf(r["id"] as? String)["contractStatus"] else null)
                        }
                    }
                    json(mapOf("requests" to out))
                } else if (p.getOrNull(2) == "contract") {
                    // requests/{id}/contract[/part] goes to contractRoute. A missing part becomes
                    // the empty string, which stands for the contract itself.
                    contractRoute(p[1], p.getOrNull(3) ?: "", method, query, input, instant)
                } else {
                    // Every other request path needs an existing request id.
                    val r = find(list("requests"), p[1]) ?: return fail(404, "not_found", "Richiesta non trovata.")
                    if (p.getOrNull(2) == "voucher") {
                        // The voucher is issued only for paid requests, in the locale given by the
                        // query and "it" by default.
                        if (r["paid"] != true) fail(409, "not_paid", "Il voucher c'è ad acconto pagato.")
                        else json(mapOf("voucher" to voucher(r, query["locale"] ?: "it")))
                    } else if (p.size == 2) {
                        // A bare requests/{id} call can answer the request only while view reports
                        // canAnswer: still open and less than 12 hours old. Otherwise it gets 409
                        // with the outcome already_handled.
                        if (view(r, instant)["canAnswer"] != true) {
                            json(mapOf("outcome" to "already_handled", "message" to "Richiesta già gestita."), 409)
                        } else {
                            // Any action other than accept counts as a decline, and a decline also
                            // sets escalated. Either timestamp makes view treat the request as
                            // closed, so a second answer gets 409.
                            val accept = input["action"] == "accept"
                            if (accept) r["confirmedAt"] = DemoSeed.iso(instant)
                            else { r["declinedAt"] = DemoSeed.iso(instant); r["escalated"] = true }
                            json(mapOf("outcome" to if (accept) "confirmed" else "declined", "message" to null))
                        }
                    } else fail(404, "not_found", "Non trovato.")
                }
            }

            "gare" -> {
                // GET gare is the board: the open gare, the operator's offers and the server time.
                // An offer adds to "mine" (the app then stops listing the gara as open); a decline
                // takes the gara off the open list.
                val open = obj("gare").getOrPut("open") { ArrayList<Any>() } as MutableList<MutableMap<String, Any?>>
                val mine = obj("gare").getOrPut("mine") { ArrayList<Any>() } as MutableList<MutableMap<String, Any?>>
                if (p.size == 1) return json(mapOf("open" to open, "mine" to mine, "serverNow" to DemoSeed.iso(instant)))
                val card = open.find { it["jobId"] == p[1] } ?: return fail(404, "closed", "La gara è chiusa.")
                when (p.getOrNull(2)) {
                    "decline" -> { open.remove(card); json(mapOf("ok" to true)) }
                    "offer" -> {
                        val candidate = (card["candidates"] as? List<Map<String, Any?>>).orEmpty().find { it["inventoryId"] == input["inventoryId"] }
                            ?: return fail(422, "not_eligible", "Questo mezzo non va bene per questa richiesta.")
                        val listNet = (candidate["listNet"] as? Number)?.toDouble()
                        val maxNet = (card["maxNet"] as? Number)?.toDouble()
                        // Without a net the list price is offered, so a vehicle without one needs a net.
                        val net = (input["net"] as? Number)?.toDouble() ?: listNet
                            ?: return fail(422, "unpriced", "Questo mezzo non ha un listino per quelle date.")
                        // A positive cap is compared in cents. A net under 70% of the list price needs the
                        // operator's confirmation, and that 70% is the minimum net sent back.
                        if (maxNet != null && maxNet > 0 && Math.round(net * 100) > Math.round(maxNet * 100))
                            json(mapOf("error" to "above_cap", "message" to "Il netto supera il massimo di questa richiesta.", "maxNet" to maxNet), 409)
                        else if (input["confirmLowPrice"] != true && listNet != null && net < listNet * 0.7)
                            json(mapOf("error" to "low_price", "message" to "Prezzo molto basso", "minNet" to Math.ceil(listNet * 0.7)), 409)
                        else if (mine.any { it["jobId"] == card["jobId"] }) fail(409, "closed", "La gara è chiusa.")
                        else {
                            val offer = mutableMapOf<String, Any?>(
                                "jobId" to card["jobId"], "offerId" to uuid("9"), "inventoryId" to candidate["inventoryId"],
                                "net" to net, "status" to "pending", "summary" to candidate["name"], "origin" to card["origin"],
                                "partnerName" to card["partnerName"], "maxNet" to maxNet, "quantity" to card["quantity"],
                            )
                            mine.add(0, offer)
                            json(mapOf("ok" to true, "offer" to offer), 201)
                        }
                    }
                    else -> fail(404, "not_found", "Non trovato.")
                }
            }

            "calendar" -> {
                // By default the range runs from today's day key to 30 days later, both ends
                // included by calendar. An explicit from or to overrides each side on its own.
                val from = query["from"] ?: DemoSeed.dayKey(0, instant)
                val to = query["to"] ?: DemoSeed.addDays(30, DemoSeed.dayKey(0, instant))
                json(mapOf("days" to calendar(from, to)))
            }

            "contract-terms" -> {
                // PUT overwrites every listed key with the body's value, so keys left out become
                // null. Any other method only reads the terms. available is always true.
                if (method == "PUT") {
                    for (k in listOf("securityDeposit", "excessAmount", "kmIncludedPerDay", "kmExtraFee", "fuelPolicy", "lateFeePerHour", "refuelFee", "cleaningFee", "lostKeyFee", "extraText")) terms[k] = input[k]
                    terms["updatedAt"] = DemoSeed.iso(instant)
                }
                json(mapOf("available" to true, "terms" to terms))
            }

            "ext" -> extRoute(p.drop(1), method, query, input, instant)

            "chat" -> {
                if (p.size == 1) {
                    // GET returns all threads and an empty contacts list. Any other method posts a
                    // message from the operator.
                    if (method == "GET") json(mapOf("threads" to threads, "contacts" to emptyList<Any>()))
                    else {
                        // Without a threadId, the message goes to a fixed default thread.
                        val tId = (input["threadId"] as? String) ?: "th-demo-admin"
                        val now = DemoSeed.iso(instant)
                        val text = (input["body"] as? String).orEmpty()
                        val m = mutableMapOf<String, Any?>(
                            "id" to "s${uuid("6")}", "sender" to "operator", "senderName" to operatorName,
                            "body" to text, "createdAt" to now, "mine" to true,
                        )
                        // The thread's message list is created on the first post. The preview is
                        // updated only when a thread with that id exists, so messages can be
                        // stored under an id that threads does not list.
                        messages().getOrPut(tId) { ArrayList<Any?>() }.let { (it as MutableList<Any>).add(m) }
                        find(threads, tId)?.apply { put("lastMessagePreview", text); put("lastMessageAt", now) }
                        json(mapOf("ok" to true, "threadId" to tId, "message" to mapOf("id" to m["id"], "createdAt" to now)))
                    }
                } else {
                    // Opening a thread marks it read before the reply is built.
                    val t = find(threads, p[1]) ?: return fail(404, "not_found", "Conversazione non trovata")
                    t["unread"] = false
                    // The booking summary is null when bookingId matches no request. The subtitle
                    // joins ref and model name, with empty strings for missing values.
                    val r = find(list("requests"), t["bookingId"] as? String)
                    val booking = r?.let {
                        val model = it["model"] as? Map<String, Any?>
                        val name = model?.get("name") as? String ?: ""
                        val ref = it["ref"] as? String ?: ""
                        mapOf("ref" to ref, "customerName" to it["guestName"], "productName" to name,
                            "subtitle" to "$ref · $name")
                    }
                    // otherReadUpTo is set to the current instant only for customer_operator
                    // threads, so every message in those threads shows as read by the other side.
                    json(mapOf(
                        "title" to t["title"], "kind" to t["kind"], "closed" to (t["closed"] ?: false),
                        "booking" to booking,
                        "otherReadUpTo" to if (t["kind"] == "customer_operator") DemoSeed.iso(instant) else null,
                        "messages" to (messages()[p[1]] ?: emptyList<Any>()),
                    ))
                }
            }

            "service-recap" -> {
                // The recap is found in the stored messages and answered in place: ack marks it
                // acknowledged and closes it, problem adds the note to its problems.
                val recap = messages().values.flatMap { it as? List<Map<String, Any?>> ?: emptyList() }
                    .mapNotNull { it["recap"] as? MutableMap<String, Any?> }
                    .find { it["id"] == p.getOrNull(1) } ?: return fail(404, "not_found", "Riepilogo non trovato.")
                when (input["action"]) {
                    "ack" -> { recap["status"] = "acknowledged"; recap["canAnswer"] = false }
                    "problem" -> {
                        recap["status"] = "problem"
                        recap["problems"] = (recap["problems"] as? List<Any?>).orEmpty() +
                            mapOf("serviceId" to input["serviceId"], "note" to input["note"])
                    }
                    else -> return fail(400, "invalid_action", "Azione non valida.")
                }
                json(mapOf("recap" to recap))
            }

            "handovers" -> {
                // At the handovers root, GET returns a request's check-in and check-out, PATCH
                // closes one with the customer's acknowledgement, and any other method creates
                // one.
                if (p.size == 1) {
                    if (method == "GET") {
                        // An unknown or missing requestId yields an empty set, so both values come
                        // back null. handoversOf also stores that empty set.
                        val set = handoversOf(query["requestId"].orEmpty())
                        json(mapOf("checkIn" to set["check_in"], "checkOut" to set["check_out"]))
                    } else if (method == "PATCH") {
                        val h = findHandover(input["id"] as? String) ?: return fail(404, "not_found", "Consegna non trovata.")
                        // Closing needs at least 4 vehicle photos and at least one photo for each
                        // damage that has an id; damages without an id are not checked. With 3
                        // vehicle photos the reply is photos_required before damages are examined.
                        if (((h["photos"] as? List<*>) ?: emptyList<Any?>()).size < HandoverLogic.MIN_PHOTOS) fail(400, "photos_required", "Servono almeno 4 foto del mezzo.")
                        else if (((h["damages"] as? List<*>) ?: emptyList<Any?>()).any { it is Map<*, *> && it["id"] is String && (it["photos"] as? List<*>).isNullOrEmpty() })
                            fail(400, "damage_photos_required", "Aggiungi almeno una foto per ogni danno.")
                        else { h["customer_ack_at"] = DemoSeed.iso(instant); json(mapOf("ok" to true, "customerAckAt" to h["customer_ack_at"])) }
                    } else {
                        val r = find(list("requests"), input["requestId"] as? String)
                        // Creating a handover needs a paid request. An unknown requestId gives the
                        // same not_paid error.
                        if (r == null || r["paid"] != true) fail(409, "not_paid", "Il check-in si fa ad acconto pagato.")
                        else {
                            val kind = input["kind"] as? String ?: "check_in"
                            val model = find(list("models"), modelRef(r)) ?: emptyMap()
                            // A check-in must name the unit when the model has plates or is a car.
                            // A model with neither lets unitId be left out; so does an unknown
                            // model, because it becomes an empty map.
                            if (kind == "check_in" && (plates(model).isNotEmpty() || model["kind"] == "car") && input["unitId"] == null)
                                fail(400, "plate_required", "Scegli la targa del mezzo consegnato.")
                            else {
                                val set = handoversOf(r["id"] as String)
                                // A check-out needs an existing check-in for the same request.
                                if (kind == "check_out" && set["check_in"] == null) fail(409, "no_check_in", "Prima serve il check-in.")
                                else {
                                    // The checked-in unit is written onto the request, so the
                                    // voucher, and any later handover that sends no unitId, pick
                                    // it up.
                                    if (kind == "check_in") (input["unitId"] as? String)?.let { r["unitId"] = it }
                                    // getOrPut makes creation happen once per kind. A second POST
                                    // for the same kind returns the existing record, still with
                                    // 201, and ignores the new body.
                                    val h = set.getOrPut(kind) {
                                        mutableMapOf<String, Any?>(
                                            "id" to uuid("a"), "kind" to kind, "unit_id" to (input["unitId"] ?: r["unitId"]),
                                            "km" to input["km"], "fuel_level" to input["fuelLevel"],
                                            "photos" to ArrayList<Any>(), "damages" to demoDamages(input["damages"]),
                                            "customer_ack_at" to null, "created_at" to DemoSeed.iso(instant),
                                        )
                                    }
                                    json(mapOf("handover" to h), 201)
                                }
                            }
                        }
                    }
                } else if (p.getOrNull(2) == "photos") {
                    // handovers/{id}/photos finds the handover by its own id. The image must
                    // decode to non-empty bytes and mediaDir must be set; otherwise the reply is
                    // 422.
                    val h = findHandover(p[1]) ?: return fail(404, "not_found", "Consegna non trovata.")
                    val url = saveLocally(input["imageBase64"]) ?: return fail(422, "invalid_image", "Foto non valida.")
                    val damageId = input["damageId"] as? String
                    // With a damageId the photo goes to that damage, up to 4 per damage, and the
                    // reply also reports the vehicle photo count. A fifth photo for the same
                    // damage gets too_many.
                    if (damageId != null) {
                        val d = ((h["damages"] as? List<*>) ?: emptyList<Any?>()).find { (it as Map<String, Any?>)["id"] == damageId } as? MutableMap<String, Any?>
                            ?: return fail(404, "damage_not_found", "Danno non trovato.")
                        // A damage without a photo list gets a new one attached to it before the
                        // photo is added.
                        val photos = (d["photos"] as? MutableList<Any?>) ?: ArrayList<Any?>().also { d["photos"] = it }
                        if (photos.size >= HandoverLogic.MAX_DAMAGE_PHOTOS) fail(400, "too_many", "Al massimo 4 foto per danno.")
                        else { photos.add(url); json(mapOf("ok" to true, "photos" to ((h["photos"] as? List<*>) ?: emptyList<Any?>()).size, "damagePhotos" to photos.size)) }
                    } else {
                        // Vehicle photos have no upper limit here; the close check only requires
                        // at least 4.
                        val photos = (h["photos"] as? MutableList<Any?>) ?: ArrayList<Any?>().also { h["photos"] = it }
                        photos.add(url)
                        json(mapOf("ok" to true, "photos" to photos.size))
                    }
                } else fail(404, "not_found", "Non trovato.")
            }

            "media" -> {
                // A plain upload, decoded and stored like handover photos. duplicate is always
                // reported as false.
                val url = saveLocally(input["imageBase64"]) ?: return fail(422, "invalid_image", "Foto non valida.")
                json(mapOf("ok" to true, "url" to url, "duplicate" to false))
            }

            "units" -> {
                if (p.size == 1) {
                    if (method == "GET") {
                        // Units are the plates of every model, each copied with the owning modelId
                        // added, so the stored plates are not changed.
                        val units = list("models").flatMap { m -> plates(m).map { u -> u.toMutableMap().apply { put("modelId", m["id"]) } } }
                        json(mapOf("units" to units))
                    } else {
                        // The plate is normalized by uppercasing and removing spaces, hyphens and
                        // dots, so "ab 123-cd" becomes AB123CD. Duplicates are checked on this
                        // form across all models.
                        val plate = (input["plate"] as? String).orEmpty().uppercase().replace(" ", "").replace("-", "").replace(".", "")
                        if (plate.isEmpty()) fail(400, "invalid_plate", "Targa mancante.")
                        else if (list("models").any { m -> plates(m).any { it["plate"] == plate } })
                            fail(409, "plate_taken", "Questa targa è già nella tua flotta.")
                        else {
                            // The model is looked up after the plate checks, so an empty or taken
                            // plate is reported even when the model is unknown.
                            val model = find(list("models"), input["modelId"] as? String) ?: return fail(404, "not_found", "Modello non trovato.")
                            val u = mutableMapOf<String, Any?>("id" to uuid("7"), "plate" to plate, "status" to "available", "color" to input["color"], "year" to input["year"])
                            // plates may return a new list that is not yet in the model, so the
                            // list is written back after the unit is added.
                            val unitList = plates(model)
                            unitList.add(u)
                            model["plates"] = unitList
                            json(mapOf("unit" to u), 201)
                        }
                    }
                } else if (p.getOrNull(2) == "blocks") {
                    // Blocks are kept per unit id and created empty on first access, even for an
                    // id that no unit has.
                    val blocks = blocksOf(p[1])
                    when {
                        method == "GET" -> json(mapOf("blocks" to blocks))
                        // DELETE removes blocks by the blockId query value. An unknown id removes
                        // nothing and still answers ok. Any method other than GET and DELETE
                        // creates a block.
                        method == "DELETE" -> { blocks.removeAll { it["id"] == query["blockId"] }; json(mapOf("ok" to true)) }
                        else -> {
                            val b = mutableMapOf<String, Any?>("id" to uuid("8"), "from" to input["from"], "to" to input["to"], "reason" to input["reason"])
                            blocks.add(b); json(mapOf("block" to b), 201)
                        }
                    }
                } else {
                    // Any other units/{id} call looks the plate up across all models and sets its
                    // status when a status string is sent; otherwise it only returns the plate.
                    val unit = list("models").flatMap { plates(it) }.find { it["id"] == p[1] } ?: return fail(404, "not_found", "Targa non trovata.")
                    (input["status"] as? String)?.let { unit["status"] = it }
                    json(mapOf("unit" to unit))
                }
            }

            "push-token" -> json(mapOf("ok" to true))

            // The badge feed: one new_request item for each request that can still be answered.
            "notifications" -> json(mapOf("data" to list("requests").filter { view(it, instant)["canAnswer"] == true }
                .map { mapOf("type" to "new_request", "requestId" to it["id"]) }))

            "closures" -> {
                // GET lists closures, DELETE removes by the id query value, and any other method
                // creates a closure.
                if (method == "GET") json(mapOf("closures" to list("closures")))
                else if (method == "DELETE") {
                    list("closures").removeAll { it["id"] == query["id"] }
                    json(mapOf("ok" to true))
                } else {
                    // Missing dates become empty strings, which compare lower than any non-empty
                    // day key here and in calendar.
                    val from = input["from"] as? String ?: ""; val to = input["to"] as? String ?: ""
                    val modelId = input["modelId"] as? String
                    val closure = mutableMapOf<String, Any?>("id" to uuid("4"), "modelId" to modelId, "from" to from, "to" to to, "reason" to input["reason"])
                    list("closures").add(closure)
                    // Conflicts are paid requests of the closed model, or of every model when
                    // modelId is null, whose day span meets [from, to] with both ends included. A
                    // closure from the 10th to the 12th conflicts with a rental from the 12th to
                    // the 14th, because the 12th is shared. The closure is saved whether or not
                    // there are conflicts.
                    val conflicts = list("requests")
                        .filter { it["paid"] == true && (modelId == null || modelRef(it) == modelId) }
                        .filter { DemoSeed.romeDay(it["pickupAt"] as? String) <= to && DemoSeed.romeDay(it["returnAt"] as? String) >= from }
                        .map { mapOf("ref" to it["ref"], "pickupAt" to it["pickupAt"]) }
                    json(mapOf("closure" to closure, "conflicts" to conflicts))
                }
            }

            "delivery-zones" -> {
                // The place search is a case-insensitive substring match on the name. An empty
                // places value matches every place.
                if (method == "GET" && query.containsKey("places"))
                    json(mapOf("places" to list("places").filter { (it["name"] as? String).orEmpty().lowercase().contains((query["places"] ?: "").lowercase()) }))
                else if (method == "POST" && input.containsKey("modelId")) {
                    val modelId = input["modelId"] as? String
                    val excluded = input["excluded"] as? Boolean
                    if (modelId != null && excluded != null) {
                        excludedModelIds.remove(modelId)
                        if (excluded) excludedModelIds.add(modelId)
                        json(mapOf("ok" to true, "modelId" to modelId, "excluded" to excluded))
                    } else json(mapOf("error" to "invalid_body"), 400)
                }
                else if (method == "GET") json(mapOf("zones" to list("zones"), "excludedModelIds" to excludedModelIds))
                else if (method == "DELETE") { list("zones").removeAll { it["id"] == query["id"] }; json(mapOf("ok" to true)) }
                else if (method == "POST") {
                    // A new zone needs a known placeSlug and takes that place's name. net defaults
                    // to 0 and kind to other.
                    val place = list("places").find { it["slug"] == input["placeSlug"] }
                        ?: return json(mapOf("error" to "place_required", "message" to "Scegli la località dall'elenco."), 400)
                    val z = mutableMapOf<String, Any?>("id" to uuid("9"), "name" to (place["name"] ?: input["name"]), "kind" to (input["kind"] ?: "other"), "net" to (input["net"] ?: 0L), "active" to true, "placeSlug" to input["placeSlug"])
                    list("zones").add(z); json(mapOf("zone" to z), 201)
                } else {
                    // Any other method updates the zone whose id is in the body. For an unknown
                    // id, zone is null: the changes are skipped and zone:null is returned, but
                    // placeSlug is still validated.
                    val zone = find(list("zones"), input["id"] as? String)
                    (input["placeSlug"] as? String)?.let { place ->
                        val selected = list("places").find { it["slug"] == place } ?: return json(mapOf("error" to "invalid_place", "message" to "Località non trovata."), 400)
                        // A place can back only one zone. The identity check lets a zone keep, or
                        // resend, its own place.
                        if (list("zones").any { it !== zone && it["placeSlug"] == place }) return json(mapOf("error" to "duplicate_place", "message" to "Questa località c'è già."), 409)
                        zone?.let { it["placeSlug"] = place; it["name"] = selected["name"] }
                    }
                    (input["active"] as? Boolean)?.let { zone?.put("active", it) }
                    (input["net"] as? Number)?.let { zone?.put("net", it) }
                    json(mapOf("zone" to zone))
                }
            }

            "settings" -> {
                if (p.getOrNull(1) == "direct-booking") {
                    if (method == "PATCH") {
                        val enabled = input["enabled"] as? Map<*, *>
                        // Only the rental key is accepted, and its value must be a boolean.
                        // {enabled:{rental:true}} passes; a non-boolean value gets invalid_rental
                        // and an extra key gets invalid_vertical.
                        if (enabled == null || enabled.isEmpty()) return fail(400, "invalid_body", "Valori non validi.")
                        if (enabled.keys.any { it != "rental" }) return fail(400, "invalid_vertical", "Valori non validi.")
                        val value = enabled["rental"] as? Boolean ?: return fail(400, "invalid_rental", "Valori non validi.")
                        // This route stores the flag directly. The general settings reply still
                        // reports it as false until the 14-day rule allows it.
                        settings["directBookingEnabled"] = value
                    }
                    json(mapOf(
                        "enabled" to mapOf("rental" to (settings["directBookingEnabled"] == true)),
                        "explanation" to "Se attivi la prenotazione diretta, i clienti e le strutture partner possono prenotare e pagare subito i tuoi mezzi liberi, senza chiederti conferma. Se resta spenta, ogni richiesta arriva a te e confermi tu.",
                        "serverNow" to DemoSeed.iso(instant),
                    ))
                } else {
                    // Direct booking is allowed once at least 14 × 86,400 seconds have passed
                    // since the start of the calendarSince day. When startOfDay gives null, it is
                    // never allowed.
                    val since = DemoSeed.startOfDay(settings["calendarSince"] as? String)
                    val allowed = since != null && instant.epochSecond - since.epochSecond >= 14 * 86_400L
                    if (method == "PATCH") {
                        // Turning direct booking on while it is not allowed is refused before
                        // anything is written, so an autoAcceptHours in the same body is not saved
                        // either.
                        if (input["directBookingEnabled"] == true && !allowed) {
                            return fail(409, "calendar_too_recent", "La vendita diretta si attiva dopo 14 giorni di calendario tenuto in app.")
                        }
                        if (input["autoAcceptHours"] != null) settings["autoAcceptHours"] = input["autoAcceptHours"]
                        if (input["directBookingEnabled"] != null) settings["directBookingEnabled"] = input["directBookingEnabled"]
                    }
                    // The reply is built on a copy, so the overrides do not touch the stored
                    // settings. directBookingEnabled reads true only when it is both allowed and
                    // stored as true.
                    json(settings.toMutableMap().apply {
                        put("directBookingEnabled", if (!allowed || settings["directBookingEnabled"] != true) false else true)
                        put("directAllowed", allowed)
                        put("directMessage", if (allowed) null else "La vendita diretta si attiva dopo 14 giorni di calendario tenuto in app.")
                    })
                }
            }

            else -> fail(404, "not_found", "Non trovato.")
        }
    }

    // ===== Servizi esterni + corrispondenti commerciali =====
    private val counterparts: MutableList<MutableMap<String, Any?>>
        get() {
            // Reading either external list seeds both on first use, so every read sees at least
            // the demo entries.
            seedExternal()
            return list("extCounterparts")
        }

    private val externals: MutableList<MutableMap<String, Any?>>
        get() {
            seedExternal()
            return list("extRentals")
        }

    private fun seedExternal() {
        // extRentals serves as the seeded marker, and counterparts are created in the same step.
        // Deleting every rental leaves the key in place, so seeding never runs again.
        if (db.containsKey("extRentals")) return
        db["extCounterparts"] = mutableListOf(
            mutableMapOf("id" to "cp-hotel", "kind" to "supplier", "name" to "Hotel Mediterraneo", "contact" to "Reception", "phone" to "+39 081 000 0000", "paymentTermsDays" to 30L, "archived" to false),
            mutableMapOf("id" to "cp-collega", "kind" to "operator", "name" to "Scooter Amici", "contact" to "Gennaro", "phone" to "+39 333 000 0000", "archived" to false),
        )
        // The first demo rental uses the first model's fleet. When there are no models its modelId
        // is null, and it then occupies no units.
        val firstModel = models.firstOrNull()
        val modelId = firstModel?.get("id") as? String
        // Demo times depend on the clock: pickups today and tomorrow, returns two days after
        // today, and the supplier due 30 days on.
        val day = DemoSeed.dayKey(0, now())
        db["extRentals"] = mutableListOf(
            mutableMapOf<String, Any?>(
                "id" to "ext-1", "modelId" to modelId, "quantity" to 1L,
                "pickupAt" to seedExternalAt(day, 9), "returnAt" to seedExternalAt(DemoSeed.addDays(2, day), 9),
                "deliveryAddress" to "Hotel Mediterraneo", "supplierId" to "cp-hotel",
                "supplierDueDate" to DemoSeed.addDays(30, day),
                "guestName" to "Laura B.", "price" to 120.0, "balanceAmount" to 120.0,
            ),
            mutableMapOf<String, Any?>(
                "id" to "ext-2", "externalOperatorId" to "cp-collega", "vehicleLabel" to "Vespa 125 bianca",
                "quantity" to 1L, "pickupAt" to seedExternalAt(DemoSeed.addDays(1, day), 10),
                "returnAt" to seedExternalAt(DemoSeed.addDays(2, day), 10),
                "externalOperatorCost" to 40.0,
                "guestName" to "Tom W.", "price" to 70.0, "balanceAmount" to 70.0,
            ),
        )
    }

    // Builds an ISO timestamp for the given day at the start of the given hour, in the
    // DemoSeed.rome zone.
    private fun seedExternalAt(day: String, hour: Int): String = DemoSeed.iso(DemoSeed.romeInstant(day, LocalTime.of(hour, 0)))

    // Counts the units of a model taken on one day by external rentals that use the own fleet;
    // rentals with an external operator are skipped. Days compare as strings with both ends
    // included, so a rental from the 3rd to the 5th counts on the 5th.
    private fun externalOn(modelId: String?, day: String) = if (modelId == null) 0 else
        externals.filter { it["modelId"] == modelId && it["externalOperatorId"] == null }
            .filter { DemoSeed.romeDay(it["pickupAt"] as? String) <= day && day <= DemoSeed.romeDay(it["returnAt"] as? String) }
            .sumOf { num(it["quantity"]).toInt() }

    // Half-open interval test: true when A starts before B ends and B starts before A ends. A
    // rental returned exactly when another is picked up therefore does not overlap it. Any bound
    // that does not parse gives false.
    private fun overlaps(aPickup: String?, aReturn: String?, bPickup: String?, bReturn: String?): Boolean {
        val a1 = DemoSeed.instant(aPickup) ?: return false
        val a2 = DemoSeed.instant(aReturn) ?: return false
        val b1 = DemoSeed.instant(bPickup) ?: return false
        val b2 = DemoSeed.instant(bReturn) ?: return false
        return a1.isBefore(b2) && b1.isBefore(a2)
    }

    // Free units of a model over an interval: the computed fleet size, minus overlapping paid
    // requests (each counted as one whatever its quantity), minus the quantities of overlapping
    // own-fleet externals. An unknown model gives 0, and the result can be negative. With 3
    // vehicles, 1 paid request and an external of 2, the result is 0. excludedExternal keeps an
    // edited rental from counting against itself.
    private fun freeVehicles(modelId: String, pickupAt: String, returnAt: String, excludedExternal: String?): Int {
        val total = modelsView().find { it["id"] == modelId }?.get("vehicles")?.let { num(it).toInt() } ?: return 0
        val natives = list("requests").count { r ->
            r["paid"] == true && modelRef(r) == modelId && overlaps(r["pickupAt"] as? String, r["returnAt"] as? String, pickupAt, returnAt)
        }
        val externalUsed = externals.filter { it["id"] != excludedExternal && it["modelId"] == modelId && it["externalOperatorId"] == null }
            .filter { overlaps(it["pickupAt"] as? String, it["returnAt"] as? String, pickupAt, returnAt) }
            .sumOf { num(it["quantity"]).toInt() }
        return total - natives - externalUsed
    }

    // Builds the API shape of an external rental. days, margin, channel, ledger and shortfall are
    // recomputed on every call from the raw map.
    private fun extView(e: Map<String, Any?>): Map<String, Any?> {
        val price = num(e["price"])
        // collected keeps null apart from 0, so riscosso and incassato can tell "not collected
        // yet" from "collected zero".
        val collectedValue = (e["collected"] as? Number)?.toDouble()
        val collected = collectedValue ?: 0.0
        val cost = (e["externalOperatorCost"] as? Number)?.toDouble()
        val model = find(list("models"), e["modelId"] as? String)
        fun counterpartName(id: Any?) = counterparts.find { it["id"] == id }?.get("name")
        val start = DemoSeed.instant(e["pickupAt"] as? String); val end = DemoSeed.instant(e["returnAt"] as? String)
        // Every started 24-hour block counts as a day, with a minimum of 1. Pickup at 09:00 with
        // return two days later at 10:00 is 49 hours, so (176,400 + 86,399) / 86,400 = 3 days.
        val days = if (start != null && end != null) maxOf(1L, (end.epochSecond - start.epochSecond + 86_399) / 86_400) else 1L
        val modelId = e["modelId"] as? String
        // Only rentals with a model and no external operator use the fleet. Their shortfall is how
        // far the fleet falls short over the period, with this rental counted too because nothing
        // is excluded. With 2 vehicles and this rental at 3, free is −1 and shortfall is 1; zero
        // or less is sent as null.
        val occupies = modelId != null && e["externalOperatorId"] == null
        val shortfall = if (occupies) -freeVehicles(modelId!!, e["pickupAt"] as String, e["returnAt"] as String, null) else 0
        // In the ledger, avere is what is still owed (price minus collected, at least 0) and dare
        // is the amount collected beyond the price. Price 120 with 100 collected gives avere 20
        // and dare 0. margin subtracts only the external operator cost.
        return mapOf(
            "id" to e["id"], "modelId" to modelId, "modelName" to model?.get("name"),
            "modelKind" to model?.get("kind"), "quantity" to e["quantity"],
            "pickupAt" to e["pickupAt"], "returnAt" to e["returnAt"], "days" to days,
            "deliveryAddress" to e["deliveryAddress"], "vehicleLabel" to e["vehicleLabel"],
            "occupiesFleet" to occupies,
            "externalOperatorId" to e["externalOperatorId"], "externalOperatorName" to counterpartName(e["externalOperatorId"]),
            "externalOperatorCost" to cost, "externalOperatorSettledAt" to e["externalOperatorSettledAt"],
            "channel" to if (e["supplierId"] != null) "supplier" else "direct", "supplierId" to e["supplierId"], "supplierName" to counterpartName(e["supplierId"]), "supplierDueDate" to e["supplierDueDate"], "supplierSettledAt" to e["supplierSettledAt"],
            "guestName" to e["guestName"], "guestPhone" to e["guestPhone"], "guestEmail" to e["guestEmail"],
            "price" to price, "balanceAmount" to e["balanceAmount"],
            "margin" to price - (cost ?: 0.0),
            "ledger" to mapOf(
                "incasso" to collected, "avere" to maxOf(0.0, price - collected),
                "dare" to maxOf(0.0, collected - price), "riscosso" to (collectedValue != null),
                "incassato" to (collectedValue != null),
            ),
            "notes" to e["notes"], "shortfall" to (if (shortfall > 0) shortfall else null),
        )
    }

    // Validates and writes an external rental, creating it when current is null. It replies with
    // the fresh extView, or with a 409 or 422 error.
    private fun saveExt(current: MutableMap<String, Any?>?, b: Map<String, Any?>): Pair<Int, String> {
        val modelId = b["modelId"] as? String
        // Either a model (own fleet) or an external operator supplying the vehicle is required.
        if (modelId == null && b["externalOperatorId"] == null) return fail(422, "invalid_input", "Scegli il modello noleggiato oppure il collega che dà il mezzo.")
        val pickupAt = b["pickupAt"] as? String; val returnAt = b["returnAt"] as? String
        // Overlapping an interval with itself is true only when both times parse and pickup is
        // strictly before return. Missing, equal or reversed times are therefore rejected here.
        if (!overlaps(pickupAt, returnAt, pickupAt, returnAt)) return fail(422, "invalid_input", "La riconsegna deve venire dopo il ritiro.")
        val quantity = (b["quantity"] as? Number)?.toInt() ?: 1
        // Availability is checked only for own-fleet rentals, leaving out the rental being edited.
        // confirmOverbooking true lets the save go ahead; otherwise the 409 reports available,
        // floored at 0.
        if (modelId != null && b["externalOperatorId"] == null) {
            val available = freeVehicles(modelId, pickupAt!!, returnAt!!, current?.get("id") as? String)
            if (quantity > available && b["confirmOverbooking"] != true) {
                return json(mapOf("error" to "overbooking", "message" to "Mezzi non sufficienti.", "available" to maxOf(0, available), "quantity" to quantity), 409)
            }
        }
        // A new rental joins externals before its fields are copied. Every listed field is taken
        // from the body, so fields left out become null; an update replaces them rather than
        // merging.
        val item = current ?: mutableMapOf<String, Any?>("id" to uuid("e")).also { externals.add(it) }
        for (k in extFields) item[k] = b[k]
        // quantity is written again as the defaulted Long after the raw copy, so a missing
        // quantity is stored as 1.
        item["quantity"] = quantity.toLong()
        return json(mapOf("ok" to true, "service" to extView(item)))
    }

    // The complete set of fields saveExt copies from a body. collected and the settlement
    // timestamps are not in it, so saving never changes them.
    private val extFields = listOf("modelId", "externalOperatorId", "vehicleLabel", "quantity", "pickupAt", "returnAt", "deliveryAddress", "supplierId", "supplierDueDate", "externalOperatorCost", "guestName", "guestPhone", "guestEmail", "notes", "price", "balanceAmount")

    // Routes the ext segment: counterparts, services (the external rentals) and accounting.
    private fun extRoute(p: List<String>, method: String, query: Map<String, String>, b: Map<String, Any?>, now: Instant): Pair<Int, String> { return when (p.firstOrNull()) {
        "counterparts" -> {
            val id = p.getOrNull(1)
            // Counterparts are listed sorted by name, with a missing name sorting as an empty
            // string. Archived ones are included.
            if (id == null && method == "GET") json(mapOf("counterparts" to counterparts.sortedBy { (it["name"] as? String).orEmpty() }, "ready" to true))
            else if (id == null) {
                // A new counterpart is active. Every listed field comes from the body, with null
                // for those left out.
                val item = mutableMapOf<String, Any?>("id" to uuid("c"), "archived" to false)
                for (k in listOf("kind", "name", "contact", "phone", "email", "iban", "paymentTermsDays", "notes")) item[k] = b[k]
                counterparts.add(item); json(mapOf("ok" to true, "counterpart" to item))
            } else {
                val item = find(counterparts, id) ?: return fail(404, "not_found", "Scheda non trovata.")
                // DELETE archives a counterpart, or restores it when restore=1. Other methods
                // change only keys present in the body, so an explicit null clears a field; kind
                // cannot be changed here.
                if (method == "DELETE") { item["archived"] = query["restore"] != "1"; json(mapOf("ok" to true)) }
                else { for (k in listOf("name", "contact", "phone", "email", "iban", "paymentTermsDays", "notes")) if (b.containsKey(k)) item[k] = b[k]; json(mapOf("ok" to true, "counterpart" to item)) }
            }
        }
        "services" -> {
            val id = p.getOrNull(1)
            if (id == null && method == "GET") {
                // The month filter is a prefix match on the pickup day key. Without a month the
                // prefix is empty and matches every service.
                val month = query["month"] ?: ""
                val items = externals.filter { DemoSeed.romeDay(it["pickupAt"] as? String).startsWith(month) }
                    .sortedBy { it["pickupAt"] as? String }
                json(mapOf("services" to items.map(::extView), "ready" to true))
            } else if (id == null) saveExt(null, b)
            else {
                val item = find(externals, id) ?: return fail(404, "not_found", "Noleggio non trovato.")
                // A collection can be recorded only once. The amount is taken from the body,
                // otherwise from balanceAmount, otherwise from price.
                if (p.getOrNull(2) == "collect") {
                    if (item["collected"] != null) return fail(422, "invalid_input", "Incasso già registrato.")
                    val amount = (b["amount"] as? Number)?.toDouble() ?: (item["balanceAmount"] as? Number)?.toDouble() ?: num(item["price"])
                    item["collected"] = amount
                    json(mapOf("ok" to true, "service" to extView(item)))
                } else if (method == "GET") json(mapOf("service" to extView(item)))
                else if (method == "DELETE") { externals.remove(item); json(mapOf("ok" to true)) }
                else saveExt(item, b)
            }
        }
        "accounting" -> {
            // party supplier settles the supplier side; any other value settles the external
            // operator side. Each side can be settled once. Without settle, a yearly report is
            // built: the year falls back to a fixed value when absent or not an integer, and the
            // filter defaults to all.
            if (p.getOrNull(1) == "settle") {
                val item = find(externals, b["serviceId"] as? String) ?: return fail(404, "not_found", "Noleggio non trovato.")
                val key = if (b["party"] == "supplier") "supplierSettledAt" else "externalOperatorSettledAt"
                if (item[key] != null) return fail(422, "invalid_input", "Partita già saldata.")
                item[key] = DemoSeed.iso(now)
                // Settling with the supplier also marks the rental as collected at its full price
                // when nothing was collected yet.
                if (b["party"] == "supplier" && item["collected"] == null) item["collected"] = num(item["price"])
                json(mapOf("ok" to true))
            } else json(accounting(query["year"]?.toIntOrNull() ?: 2026, query["month"], query["filter"] ?: "all"))
        }
        else -> fail(404, "not_found", "Non trovato.")
    } }

    // Unchecked cast; it holds only for maps built by extView.
    private fun ledgerOf(r: Map<String, Any?>) = r["ledger"] as Map<String, Any?>

    // Turns an extView map into an accounting row. It holds the pickup day and HH:mm in the rome
    // zone and a title with ×quantity above 1 plus the operator's name. The counterpart is Diretto
    // when there is no supplier.
    private fun accService(r: Map<String, Any?>): Map<String, Any?> {
        val ledger = ledgerOf(r)
        val quantity = num(r["quantity"]).toInt()
        val title = r["modelName"] ?: r["vehicleLabel"] ?: "Noleggio"
        return mapOf(
            "id" to r["id"], "source" to "external",
            "date" to DemoSeed.romeDay(r["pickupAt"] as? String),
            "time" to DemoSeed.instant(r["pickupAt"] as? String)?.atZone(DemoSeed.rome)?.format(DateTimeFormatter.ofPattern("HH:mm")),
            "title" to "$title${if (quantity > 1) " ×$quantity" else ""}${if (r["externalOperatorName"] != null) " · ${r["externalOperatorName"]}" else ""}",
            "counterpart" to (r["supplierName"] ?: "Diretto"),
            "quantity" to quantity, "price" to r["price"],
            "collected" to ledger["incasso"], "avere" to ledger["avere"], "dare" to ledger["dare"],
            "externalOperatorCost" to (r["externalOperatorCost"] ?: 0.0), "margin" to r["margin"],
            "collectedFlag" to ledger["incassato"],
            "supplierSettled" to (r["supplierSettledAt"] != null),
            "externalOperatorSettled" to (r["externalOperatorSettledAt"] != null),
        )
    }

    // Sums a list of rows. count and extCount are equal because every row here is external.
    // Missing numbers are read through num.
    private fun accTotals(items: List<Map<String, Any?>>): Map<String, Any?> = mapOf(
        "count" to items.size, "extCount" to items.size,
        "price" to items.sumOf { num(it["price"]) },
        "collected" to items.sumOf { num(it["collected"]) },
        "avere" to items.sumOf { num(it["avere"]) },
        "dare" to items.sumOf { num(it["dare"]) },
        "externalOperatorCost" to items.sumOf { num(it["externalOperatorCost"]) },
        "margin" to items.sumOf { num(it["margin"]) },
    )

    // Builds the yearly report: twelve monthly totals, an optional breakdown of one month, and the
    // list of counterparts.
    private fun accounting(year: Int, month: String?, filter: String): Map<String, Any?> {
        val all = externals.map(::extView)
        // A row is kept when its pickup day starts with the year and it passes the filter. all
        // keeps every row, direct keeps rows without a supplier, and any other value matches a
        // counterpart id as supplier or external operator; one further fixed value matches no row.
        val inYear = all.filter { DemoSeed.romeDay(it["pickupAt"] as? String).startsWith(year.toString()) }
            .filter {
                when (filter) {
                    "all" -> true
                    "selvitro" -> false
                    "direct" -> it["channel"] == "direct"
                    else -> it["supplierId"] == filter || it["externalOperatorId"] == filter
                }
            }
        val services = inYear.map(::accService)
        // There are always twelve months. Keys are the year followed by a zero-padded month, so
        // month 3 ends in -03. Months without rows get zero totals.
        val months = (1..12).map { m ->
            val key = "$year-${m.toString().padStart(2, '0')}"
            mapOf("month" to key, "label" to key) + accTotals(services.filter { (it["date"] as String).startsWith(key) })
        }
        // The detail is built only when a month is asked for. It lists that month's rows sorted by
        // day and groups them by supplier and by external operator.
        val detail = month?.let { key ->
            val monthItems = inYear.filter { DemoSeed.romeDay(it["pickupAt"] as? String).startsWith(key) }
            val monthServices = monthItems.map(::accService).sortedBy { it["date"] as? String }
            // For each supplier: counts, avere and dare totals, and the open amount, which is
            // avere minus dare over rows not yet settled with that supplier.
            val bySupplier = monthItems.filter { it["supplierId"] != null }.groupBy { it["supplierId"] }
                .map { (id, roleItems) ->
                    val open = roleItems.filter { it["supplierSettledAt"] == null }
                    mapOf("id" to id, "name" to roleItems.first()["supplierName"], "count" to roleItems.size,
                        "avere" to roleItems.sumOf { num(ledgerOf(it)["avere"]) },
                        "dare" to roleItems.sumOf { num(ledgerOf(it)["dare"]) },
                        "open" to open.size, "openAmount" to open.sumOf { num(ledgerOf(it)["avere"]) - num(ledgerOf(it)["dare"]) })
                }
            // For each external operator: the total cost owed, and how much is still unsettled.
            val byExternalOperator = monthItems.filter { it["externalOperatorId"] != null }.groupBy { it["externalOperatorId"] }
                .map { (id, roleItems) ->
                    val open = roleItems.filter { it["externalOperatorSettledAt"] == null }
                    mapOf("id" to id, "name" to roleItems.first()["externalOperatorName"], "count" to roleItems.size,
                        "due" to roleItems.sumOf { num(it["externalOperatorCost"]) },
                        "open" to open.size, "openDue" to open.sumOf { num(it["externalOperatorCost"]) })
                }
            mapOf("month" to key, "label" to key) + accTotals(monthServices) +
                mapOf("services" to monthServices, "bySupplier" to bySupplier,
                    "byExternalOperator" to byExternalOperator)
        }
        return mapOf("year" to year, "filter" to filter, "ready" to true,
            "counterparts" to counterparts, "months" to months, "month" to detail)
    }

    // Returns the stored contract for a request, or a new empty map that is not yet stored. The
    // action branches put a changed contract back into contracts so that it persists.
    private fun contractOf(requestId: String?) = (obj("contracts")[requestId.orEmpty()] as? MutableMap<String, Any?>) ?: mutableMapOf()

    private fun contractRoute(requestId: String, part: String, method: String, query: Map<String, String>, b: Map<String, Any?>, now: Instant): Pair<Int, String> {
        val r = find(list("requests"), requestId) ?: return fail(404, "not_found", "Noleggio non trovato.")
        // Locales outside the supported set fall back to "it".
        val locale = query["locale"]?.takeIf { it in CONTRACT_LOCALES } ?: "it"
        return when {
            part == "pdf" && method == "GET" -> {
                // The PDF link is served only once the contract is signed.
                if (contractOf(requestId)["contractStatus"] != "signed") fail(404, "not_signed", "Il contratto non è ancora firmato.")
                else json(mapOf("url" to "${imageBase}demo-contratto.pdf"))
            }
            part == "report" && method == "GET" -> {
                // The report needs kind check_in or check_out, and a handover of that kind closed
                // with a customer_ack_at string.
                val kind = query["kind"].let { k -> if (k == "check_in" || k == "check_out") k else null }
                    ?: return fail(400, "invalid_kind", "Verbale non valido.")
                val handover = handoversOf(requestId)[kind]
                if (handover?.get("customer_ack_at") !is String) fail(404, "not_closed", "Consegna non ancora chiusa.")
                else json(mapOf("url" to "${imageBase}demo-verbale.pdf"))
            }
            part == "" && method == "POST" -> {
                val paid = r["paid"] == true
                val contract = contractOf(requestId)
                // The contract counts as existing once contractStatus is set; within this code,
                // send is what first sets it. Signing, verifying and rejecting all depend on it.
                val hasDocuments = contract["contractStatus"] != null
                val signed = contract["contractStatus"] == "signed"
                when (b["action"]) {
                    "send" -> {
                        if (!paid) fail(409, "not_paid", "Il noleggio non è ancora pagato.")
                        else if (signed) fail(409, "signed", "Il contratto è già firmato.")
                        else {
                            val nowIso = DemoSeed.iso(now)
                            // The first send creates an empty document list with status missing.
                            // Later sends keep the documents and sentAt but update lastSentAt and
                            // the count, so after three sends sendCount is 3.
                            if (!hasDocuments) { contract["documentsStatus"] = "missing"; contract["documents"] = ArrayList<Any>() }
                            contract["contractStatus"] = "sent"
                            if (contract["sentAt"] == null) contract["sentAt"] = nowIso
                            contract["lastSentAt"] = nowIso
                            contract["sendCount"] = num(contract["sendCount"]).toLong() + 1
                            contracts[requestId] = contract
                            json(contractView(r, locale))
                        }
                    }
                    "sign_onsite" -> {
                        // The signature must decode to non-empty bytes. Base64 that cannot be
                        // decoded gives null through runCatching, and a missing value decodes to
                        // nothing.
                        val png = runCatching { Base64.getDecoder().decode(b["signaturePngBase64"] as? String ?: "") }.getOrNull()
                        val hash = b["contractHash"] as? String
                        // The checks run in this order, and the first one that fails is reported:
                        // signature, both acceptances, contract version, contract exists, not yet
                        // signed, paid. The hash is compared only when the client sends one.
                        if (png == null || png.isEmpty()) fail(422, "invalid_signature", "Firma non valida.")
                        else if (b["acceptAll"] != true || b["acceptSpecific"] != true) fail(409, "not_accepted", "Il cliente deve spuntare le due accettazioni.")
                        else if (b["version"] != CONTRACT_VERSION) fail(409, "version", "Il testo del contratto è cambiato: riaprilo.")
                        else if (!hasDocuments) fail(409, "no_contract", "Contratto non trovato.")
                        else if (signed) fail(409, "signed", "Il contratto è già firmato.")
                        else if (!paid) fail(409, "not_paid", "Il noleggio non è ancora pagato.")
                        else if (hash != null && hash != contractHash(requestId, contract, locale)) fail(409, "contract_changed", "Il contratto è stato aggiornato: rileggilo prima di firmare.")
                        else {
                            contract["contractStatus"] = "signed"
                            contract["signedAt"] = DemoSeed.iso(now)
                            contract["signerName"] = (b["signerName"] as? String) ?: r["guestName"]
                            contract["signatureChannel"] = "onsite"
                            // Storing the locale keeps the text shown after signing in the
                            // language that was signed, whatever locale is asked for later.
                            contract["signedLocale"] = locale
                            contracts[requestId] = contract
                            json(contractView(r, locale))
                        }
                    }
                    "verify" -> {
                        // Verification only needs an existing contract. It clears any earlier
                        // rejection reason.
                        if (!hasDocuments) fail(409, "no_documents", "Il cliente non ha ancora caricato i documenti.")
                        else { contract["documentsStatus"] = "verified"; contract["rejectReason"] = null; contracts[requestId] = contract; json(contractView(r, locale)) }
                    }
                    "reject" -> {
                        if (!hasDocuments) fail(409, "no_documents", "Il cliente non ha ancora caricato i documenti.")
                        else {
                            // After trimming, runs of whitespace collapse to one space, and the
                            // result must be 3 to 300 characters long. "  no   photo " becomes "no
                            // photo", which is 8 characters.
                            val reason = (b["reason"] as? String).orEmpty().trim().replace(Regex("\\s+"), " ")
                            if (reason.length !in 3..300) fail(400, "invalid_reason", "Scrivi il motivo (da 3 a 300 caratteri).")
                            else {
                                // Rejection sets documents back to missing and clears licence,
                                // documents and checks, so the customer uploads again. The reason
                                // stays until a verify clears it.
                                contract["documentsStatus"] = "missing"; contract["rejectReason"] = reason
                                contract["licence"] = null; contract["documents"] = ArrayList<Any>(); contract["checks"] = ArrayList<Any>()
                                contracts[requestId] = contract
                                json(contractView(r, locale))
                            }
                        }
                    }
                    else -> fail(400, "invalid_body", "Azione non valida.")
                }
            }
            part == "" && method == "GET" -> json(contractView(r, locale))
            // Unknown parts get 404. A known part with the wrong method, and the bare contract
            // path with methods other than GET and POST, get 405.
            part != "" && part != "pdf" && part != "report" -> fail(404, "not_found", "Non trovato.")
            else -> fail(405, "method_not_allowed", "Metodo non consentito.")
        }
    }

    // Builds the contract screen for a request from the request, its model, the stored contract
    // and any closed handovers.
    private fun contractView(r: Map<String, Any?>, locale: String): Map<String, Any?> {
        val requestId = r["id"] as? String ?: ""
        val contract = contractOf(requestId)
        val paid = r["paid"] == true
        val hasDocuments = contract["contractStatus"] != null
        // Without a stored contract, documents read as missing and the contract as to_send.
        val documentsStatus = contract["documentsStatus"] as? String ?: "missing"
        val contractStatus = contract["contractStatus"] as? String ?: "to_send"
        val signed = contractStatus == "signed"
        val model = find(list("models"), modelRef(r)) ?: emptyMap()
        val category = requiredCategory(model)
        // Once signed, the text is shown in the signing locale; before that, in the locale asked
        // for.
        val contractLocale = if (signed) contract["signedLocale"] as? String ?: locale else locale
        // Handovers are listed only for paid rentals, and only after the customer has acknowledged
        // them. Each damage keeps just its note and photos.
        val handovers = if (!paid) emptyList<Any>() else listOf("check_in", "check_out").mapNotNull { kind ->
            handoversOf(requestId)[kind]?.let { handover ->
                if (handover["customer_ack_at"] !is String) return@let null
                mapOf("kind" to kind, "at" to handover["customer_ack_at"], "km" to handover["km"],
                    "fuelLevel" to handover["fuel_level"],
                    "damages" to ((handover["damages"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { damage ->
                        (damage as? Map<*, *>)?.let { mapOf("note" to it["note"], "photos" to (it["photos"] ?: emptyList<Any>())) }
                    },
                    "reportAvailable" to true, "reportSha256" to null)
            }
        }
        val requirements = model["requirements"] as? Map<String, Any?> ?: emptyMap()
        // Licence photos are required unless the category is none. Documents and licence stay
        // hidden until the rental is paid. canSend, canReview and canSignOnsite combine paid,
        // existing contract, document status and signed state.
        return mapOf(
            "available" to true, "requestId" to requestId, "ref" to r["ref"],
            "vehicle" to model["name"], "pickupAt" to r["pickupAt"], "returnAt" to r["returnAt"],
            "paid" to paid,
            "requirements" to mapOf("category" to category, "minAge" to requirements["minAge"]),
            "requiredDocuments" to if (category == "none") listOf("id_document") else listOf("licence_front", "licence_back", "id_document"),
            "documentsStatus" to documentsStatus, "rejectReason" to contract["rejectReason"],
            "checks" to (contract["checks"] ?: emptyList<Any>()),
            "contractStatus" to contractStatus, "contractVersion" to CONTRACT_VERSION,
            "sentAt" to contract["sentAt"], "signedAt" to contract["signedAt"],
            "signerName" to contract["signerName"], "signatureChannel" to contract["signatureChannel"],
            "pdfAvailable" to signed, "pdfSha256" to if (signed) "demo" else null,
            "contract" to composed(contract, r, contractLocale),
            "contractHash" to contractHash(requestId, contract, locale),
            "documents" to ((if (!paid) null else contract["documents"]) ?: emptyList<Any>()),
            "licence" to (if (paid) contract["licence"] else null),
            "customerLocale" to (contract["customerLocale"] ?: "it"),
            "sendCount" to (contract["sendCount"] ?: 0L), "lastSentAt" to contract["lastSentAt"],
            "canSend" to (paid && !signed),
            "canReview" to (paid && hasDocuments && documentsStatus != "missing"),
            "handovers" to handovers, "canSignOnsite" to (paid && hasDocuments && !signed),
        )
    }

    // Picks the contract text in the locale, falling back to "it". It then fills {{pickupAt}} and
    // {{returnAt}} in every clause body with the formatted dates. Without stored text, or with
    // text in neither locale, it returns null.
    private fun composed(c: Map<String, Any?>, r: Map<String, Any?>, locale: String): Any? {
        val text = c["text"] as? Map<String, Any?> ?: return null
        val content = text[locale] ?: text["it"]
        val base = content as? Map<String, Any?> ?: return null
        val pickup = contractDate(r["pickupAt"] as? String, locale)
        val returnAt = contractDate(r["returnAt"] as? String, locale)
        return base + mapOf("clauses" to ((base["clauses"] as? List<Map<String, Any?>>) ?: emptyList()).map {
            it + ("body" to ((it["body"] as? String).orEmpty().replace("{{pickupAt}}", pickup).replace("{{returnAt}}", returnAt)))
        })
    }

    // Once signed, the hash no longer depends on locale; before that it differs per request and
    // locale. A hash taken in another locale therefore fails the check at signing.
    private fun contractHash(requestId: String, c: Map<String, Any?>, locale: String) = "demo-$requestId-${if (c["contractStatus"] == "signed") "signed" else locale}"

    private fun messages(): MutableMap<String, Any?> = obj("messages")

    // Returns the first entry whose id equals the given one. A null id matches entries whose id is
    // null or missing.
    private fun find(l: MutableList<MutableMap<String, Any?>>, id: String?) = l.find { it["id"] == id }

    // Get-or-create: a missing key is stored as an empty container. The collections returned are
    // live parts of db, so changes to them persist.
    private fun list(key: String) = db.getOrPut(key) { ArrayList<Any>() } as MutableList<MutableMap<String, Any?>>
    private fun obj(key: String) = db.getOrPut(key) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>

    // Shortcuts over list and obj. Each read goes through db, so it sees the current data.
    private val models get() = list("models")
    private val requests get() = list("requests")
    private val closures get() = list("closures")
    private val zones get() = list("zones")
    private val places get() = list("places")
    // The excluded models are a plain list of id strings, not maps like the other lists.
    private val excludedModelIds get() = db.getOrPut("excludedModelIds") { ArrayList<String>() } as MutableList<String>
    private val threads get() = list("threads")
    private val settings get() = obj("settings")
    private val contracts get() = obj("contracts")
    private val terms get() = obj("terms")
    // Name shown as sender on operator chat messages, with a fixed fallback when the seed has
    // none.
    private val operatorName: String get() = (db["operator"] as? String) ?: "Demo Rental"

    // Le targhe del modello; se mancano, una lista nuova non ancora salvata nel modello.
    private fun plates(m: Map<String, Any?>): MutableList<MutableMap<String, Any?>> =
        (m["plates"] as? MutableList<MutableMap<String, Any?>>) ?: ArrayList()
    // The model id of a request, read from its nested model object. It is null when that object or
    // its id is missing.
    private fun modelRef(r: Map<String, Any?>) = (r["model"] as? Map<String, Any?>)?.get("id") as? String
    private fun blocksOf(unitId: String) = obj("blocks").getOrPut(unitId) { ArrayList<Any>() } as MutableList<MutableMap<String, Any?>>
    // For each request, a map from handover kind (check_in, check_out) to its record, created
    // empty on first access.
    private fun handoversOf(requestId: String) = obj("handovers").getOrPut(requestId) { mutableMapOf<String, Any?>() } as MutableMap<String, MutableMap<String, Any?>>

    // Copies each season and gives it a new id when it has none. Ids sent by the client are kept,
    // so saving seasons again keeps them stable.
    private fun List<Map<String, Any?>>.withIds() = map { s -> s.toMutableMap().also { if (it["id"] == null) it["id"] = uuid("6") } }

    /** Tiene solo i danni con una nota, ognuno con la sua lista di foto vuota. */
    private fun demoDamages(raw: Any?): MutableList<Any> =
        ((raw as? List<*>).orEmpty()).mapNotNull { item ->
            val note = ((item as? Map<*, *>)?.get("note") as? String)?.trim().orEmpty()
            // Notes are trimmed. An id sent with a damage is kept; the photo upload and the close
            // check look damages up by that id.
            if (note.isEmpty()) null else mutableMapOf<String, Any?>("note" to note, "photos" to ArrayList<Any>())
                .also { damage -> ((item as? Map<*, *>)?.get("id") as? String)?.let { damage["id"] = it } }
        }.toMutableList()

    /** Salva l'immagine base64 nella cartella media e ne restituisce l'URI file. */
    private fun saveLocally(base64: Any?): String? {
        // A value that is not a string, or that cannot be decoded, gives null through runCatching.
        val bytes = runCatching { Base64.getDecoder().decode(base64 as? String ?: "") }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return null
        // Without mediaDir nothing is written, and callers answer 422.
        val dir = mediaDir ?: return null
        dir.mkdirs()
        // Every upload gets a random name, so the same image saved twice makes two files.
        val file = File(dir, "demo-${UUID.randomUUID()}.jpg")
        file.writeBytes(bytes)
        return file.toURI().toString()
    }

    // Searches every request's handover set for the id, a linear scan over all handovers.
    private fun findHandover(id: String?): MutableMap<String, Any?>? =
        (obj("handovers").values).mapNotNull { it as Map<String, MutableMap<String, Any?>> }
            .flatMap { it.values }.find { it["id"] == id }

    // Increments the shared counter first, then pads it to 12 digits. With counter at 100,
    // uuid("1") gives "10000000-0000-4000-8000-000000000101", and a following uuid("7") ends in
    // 000000000102.
    private fun uuid(prefix: String): String {
        counter++
        return "${prefix}0000000-0000-4000-8000-${counter.toString().padStart(12, '0')}"
    }

    // Serializes the value through toJson and pairs it with the status, 200 by default.
    private fun json(v: Any?, status: Int = 200) = status to v.toJson().toString()

    // Error replies always carry an error code and a readable message, under the given status.
    private fun fail(status: Int, error: String, message: String) = json(mapOf("error" to error, "message" to message), status)

    // ===== Vista richiesta =====
    private fun view(r: Map<String, Any?>, now: Instant): Map<String, Any?> {
        // When createdAt is missing or does not parse, the current instant is used, which gives a
        // full 12-hour window.
        val createdAt = DemoSeed.instant(r["createdAt"] as? String) ?: now
        val paid = r["paid"] == true
        // A request is open only while pending and unpaid, with no confirmation, decline or
        // escalation recorded.
        val open = r["status"] == "pending" && !paid && r["confirmedAt"] == null &&
            r["declinedAt"] == null && r["escalated"] != true
        // A request created 11 hours ago can be answered; at 12 hours or more it cannot. respondBy
        // is always createdAt plus 12 hours.
        val canAnswer = open && now.epochSecond - createdAt.epochSecond < 12 * 3600L
        val respondBy = createdAt.plusSeconds(12 * 3600L)
        // Phone, email and balance are shown only for paid requests, and the balance falls back to
        // net. unitIds falls back to a list holding the single unitId.
        return mapOf(
            "id" to r["id"], "ref" to r["ref"], "status" to r["status"], "paid" to paid,
            "model" to r["model"], "pickupAt" to r["pickupAt"], "returnAt" to r["returnAt"],
            "dateStart" to DemoSeed.romeDay(r["pickupAt"] as? String),
            "dateEnd" to DemoSeed.romeDay(r["returnAt"] as? String),
            "halfDay" to (r["halfDay"] == true), "unitId" to r["unitId"],
            "delivery" to r["delivery"], "requirementsDeclared" to (r["requirementsDeclared"] == true),
            "quantity" to quantityOf(r), "unitIds" to (r["unitIds"] ?: listOfNotNull(r["unitId"] as? String)),
            "guests" to r["guests"], "net" to r["net"],
            "balanceToCollect" to if (paid) (r["balanceToCollect"] ?: r["net"]) else null,
            "guestName" to r["guestName"],
            "guestPhone" to if (paid) r["guestPhone"] else null, "guestEmail" to if (paid) r["guestEmail"] else null,
            "message" to r["message"], "confirmedAt" to r["confirmedAt"], "declinedAt" to r["declinedAt"],
            "escalated" to (r["escalated"] == true), "canAnswer" to canAnswer,
            "respondBy" to DemoSeed.iso(respondBy),
        )
    }

    // Quantities that are not numbers, or fall outside 1..20, count as 1; 0 and 25 both give 1.
    private fun quantityOf(r: Map<String, Any?>) = (r["quantity"] as? Number)?.toInt()?.takeIf { it in 1..20 } ?: 1

    // ===== flotta con vehicles calcolato =====
    private fun modelsView() = models.map { m ->
        val usable = plates(m).filter { it["status"] != "retired" }
        // When a model has no non-retired plates, vehicles is dailyCapacity (or 0). Otherwise it
        // counts plates that are available or rented. Plates marked available, rented, blocked and
        // retired give 2.
        m.toMutableMap().apply {
            put("vehicles", if (usable.isEmpty()) m["dailyCapacity"] ?: 0L else usable.count { it["status"] == "available" || it["status"] == "rented" })
        }
    }

    // ===== calendario =====
    private fun calendar(from: String, to: String): List<Map<String, Any?>> {
        // Builds one entry per day from from to to, each with per-model availability and the
        // pickups and returns of paid requests.
        val days = ArrayList<Map<String, Any?>>()
        var day = from
        var guard = 0
        // The guard stops after 400 days, so a distant or unreachable end cannot loop forever.
        while (day <= to && guard++ < 400) {
            // Active requests are paid ones whose day span includes this day, both ends included.
            val active = list("requests").filter { r ->
                r["paid"] == true && DemoSeed.romeDay(r["pickupAt"] as? String) <= day && day <= DemoSeed.romeDay(r["returnAt"] as? String)
            }
            days.add(mapOf(
                "date" to day,
                "models" to models.map { m ->
                    val closed = closures.any { c ->
                        (c["modelId"] == null || c["modelId"] == m["id"]) &&
                            (c["from"] as? String ?: "") <= day && day <= (c["to"] as? String ?: "")
                    }
                    val units = plates(m)
                    // A unit counts as blocked when any of its blocks covers the day, both ends
                    // included.
                    val blocked = units.count { u -> blocksOf(u["id"] as String).any { (it["from"] as? String ?: "") <= day && day <= (it["to"] as? String ?: "") } }
                    // Total is the number of non-retired plates. A model without plates uses
                    // dailyCapacity, except cars, which then have 0.
                    val total = if (units.isEmpty()) (if (m["kind"] == "car") 0 else num(m["dailyCapacity"]).toInt()) else units.count { it["status"] != "retired" }
                    // Occupied adds the quantities of active requests to the own-fleet external
                    // rentals. left is total minus blocked minus occupied, at least 0, and 0 on
                    // closed days. Total 5 with 1 blocked and 2 occupied leaves 2.
                    val occupied = active.sumOf { if (modelRef(it) == m["id"]) quantityOf(it) else 0 } + externalOn(m["id"] as? String, day)
                    mapOf("modelId" to m["id"], "name" to m["name"], "total" to total, "left" to (if (closed) 0 else maxOf(0, total - blocked - occupied)), "closed" to closed)
                },
                "pickups" to active.filter { DemoSeed.romeDay(it["pickupAt"] as? String) == day }
                    .map { move(it, "pickupAt") },
                "returns" to active.filter { DemoSeed.romeDay(it["returnAt"] as? String) == day }
                    .map { move(it, "returnAt") },
            ))
            // Day keys advance through DemoSeed.addDays, and the loop condition compares them as
            // strings.
            day = DemoSeed.addDays(1, day)
        }
        return days
    }

    // A pickup or return entry for the calendar, with the time taken from the given key.
    private fun move(r: Map<String, Any?>, key: String): Map<String, Any?> =
        mapOf("ref" to r["ref"], "requestId" to r["id"], "modelId" to modelRef(r), "at" to r[key], "quantity" to quantityOf(r))

    companion object {
        // Sign requests must send exactly this version, or they get 409 version.
        const val CONTRACT_VERSION = "selvitro-rental-2026-11"
        // Locales that have contract text and date patterns; any other locale is treated as "it".
        private val CONTRACT_LOCALES = setOf("it", "en", "de", "fr", "es")
        private val DATE_PATTERNS = mapOf(
            "it" to "d MMMM yyyy 'alle ore' HH:mm",
            "en" to "d MMMM yyyy 'at' HH:mm",
            "de" to "d. MMMM yyyy 'um' HH:mm",
            "fr" to "d MMMM yyyy 'à' HH:mm",
            "es" to "d 'de' MMMM 'de' yyyy 'a las' HH:mm",
        )

        // Formats in the rome zone with the locale's pattern and month names. Input that does not
        // parse gives a dash, and unknown locales use the Italian pattern.
        fun contractDate(iso: String?, locale: String): String {
            val date = DemoSeed.instant(iso) ?: return "—"
            val tag = mapOf("it" to "it-IT", "en" to "en-GB", "de" to "de-DE", "fr" to "fr-FR", "es" to "es-ES")[locale] ?: "it-IT"
            val pattern = DATE_PATTERNS[locale] ?: DATE_PATTERNS.getValue("it")
            return DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag(tag)).format(date.atZone(DemoSeed.rome))
        }

        // Bike and ebike need no licence. Otherwise a non-empty licenceCategory wins; without one,
        // car and van need B and every other kind A1. A scooter with no category gets A1.
        fun requiredCategory(m: Map<String, Any?>): String {
            val kind = m["kind"] as? String ?: ""
            if (kind == "bike" || kind == "ebike") return "none"
            val requirements = m["requirements"] as? Map<String, Any?>
            (requirements?.get("licenceCategory") as? String)?.takeIf { it.isNotEmpty() }?.let { return it }
            return if (kind == "car" || kind == "van") "B" else "A1"
        }
    }

    // Builds the voucher shown to the customer. Dates use the locale's month names, and times are
    // in the rome zone.
    private fun voucher(r: Map<String, Any?>, locale: String): Map<String, Any?> {
        val m = find(models, modelRef(r)) ?: emptyMap()
        val unit = plates(m).find { it["id"] == r["unitId"] }
        val plate = unit?.get("plate") as? String
        val requirements = m["requirements"] as? Map<String, Any?> ?: emptyMap()
        val deposit = m["deposit"] as? Map<String, Any?> ?: emptyMap()
        val tag = mapOf("it" to "it-IT", "en" to "en-GB", "de" to "de-DE", "fr" to "fr-FR", "es" to "es-ES")[locale] ?: "it-IT"
        // Gives the day, full month name and year, or an empty string when the time is missing.
        fun voucherDate(key: String): String {
            val d = DemoSeed.instant(r[key] as? String) ?: return ""
            val z = d.atZone(DemoSeed.rome)
            return "${z.dayOfMonth} ${z.month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag(tag))} ${z.year}"
        }
        fun voucherTime(key: String): String {
            val d = DemoSeed.instant(r[key] as? String) ?: return ""
            return d.atZone(DemoSeed.rome).format(DateTimeFormatter.ofPattern("HH:mm"))
        }
        // Numbers are cut down to whole values, so 150.7 shows as 150; anything that is not a
        // number shows as a dash.
        fun money(v: Any?) = (v as? Number)?.toInt()?.toString() ?: "—"
        // The delivery label is preferred over the address. Without either, the meeting point is
        // pickup and return at the base.
        val delivery = (r["delivery"] as? Map<String, Any?>)?.get("label") ?: (r["delivery"] as? Map<String, Any?>)?.get("address")
        val qty = quantityOf(r)
        // Plates of every unit assigned to a multi-unit request, skipping ids that match no plate
        // of the model.
        val unitPlates = ((r["unitIds"] as? List<*>) ?: emptyList<Any?>()).mapNotNull { id ->
            plates(m).find { p -> p["id"] == id }?.get("plate") as? String
        }
        // For more than one unit the title is the quantity, the model name and the plates, such as
        // "2 × Name · P1, P2". For a single unit it is the name and plate joined, or just the
        // name.
        val serviceTitle = if (qty > 1) "${qty} × ${m["name"] as? String ?: ""}" +
            unitPlates.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { " · $it" }.orEmpty()
        else listOfNotNull(m["name"] as? String, plate).joinToString(" · ")
        return mapOf(
            "serviceTitle" to serviceTitle,
            "date" to voucherDate("pickupAt"), "dateEnd" to voucherDate("returnAt"),
            "time" to voucherTime("pickupAt"), "returnTime" to voucherTime("returnAt"),
            "meetingPoint" to (delivery as? String ?: "Ritiro e riconsegna in sede"),
            "info" to listOf(
                "Età minima ${money(requirements["minAge"])} anni, patente ${requirements["licenceCategory"] ?: "—"}.",
                "Porta patente e documento d'identità originali.",
                "Cauzione di €${money(deposit["securityDeposit"])} da lasciare in sede al ritiro (carta o contanti); franchigia €${money(deposit["excessAmount"])}.",
                "Saldo di €${money(r["balanceToCollect"] ?: r["net"])} da pagare all'operatore al ritiro, con carta o in contanti allo stesso prezzo.",
            ),
        )
    }
}
