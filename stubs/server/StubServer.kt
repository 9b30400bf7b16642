// Stands in for the taxi/shop back end: a loopback HTTP server that answers the app's API
// (data.network.ApiService) from seed.json and keeps orders, carts, chats and clients in memory.
package stubs.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

typealias LatLon = Pair<Double, Double>

/**
 * The back-end stand-in. [start] binds a free loopback port and returns the base URL. Answers are
 * computed from the seed (keys starting with "_" are the server's own and never sent) and the
 * state below, which tests may read or set. Every known path answers HTTP 200 with the envelope
 * `{"code", "info", "result"}` (an error: code 1, info = its code); an unknown path is a 404.
 * Online payment goes through a billing that never confirms: an order created with
 * require_payment=1 keeps waiting for its prepayment.
 */
class StubServer {
    val seed: JsonObject = javaClass.classLoader.getResourceAsStream("seed.json")!!.reader()
        .use { JsonParser.parseReader(it).asJsonObject }

    /** Orders created through order/create, by order id. */
    val orders = ConcurrentHashMap<Int, StoredOrder>()

    /** Carts as shop/cart priced them, by "clientId:providerId". */
    val carts = ConcurrentHashMap<String, List<CartLine>>()

    /** Clients by client id: the seed's and those signed in since. */
    val clients = ConcurrentHashMap(seed.list("clients").associateBy { it.s("client_id") })

    /** While true each order/info moves the order one status on; tests may stop it and use [setStatus]. */
    @Volatile
    var autoAdvance = true

    private var server: HttpServer? = null
    private var baseUrl = ""
    private var lastOrderId = 0
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The client's orders that are neither completed nor rejected. */
    fun activeOrders(clientId: String) =
        orders.values.filter { it.clientId == clientId && it.status !in FINAL }.sortedBy { it.id }

    /** Moves the order to a status group; on reaching a car stage it gets the nearest car and the driver's greeting. */
    @Synchronized
    fun setStatus(o: StoredOrder, group: String, statusId: Int? = null) {
        val s = seed.getAsJsonObject("statuses").getAsJsonObject(group)
        o.status = group
        o.statusId = statusId ?: s.d("status_id").toInt()
        o.statusName = s.s("status_name")
        o.statusDescription = s.s("status_description")
        if (group in CAR_STAGES && o.car == null) {
            o.car = nearestCar(o) ?: return
            o.chat += message(seed.s("driver_greeting"), "1")
        }
    }

    /**
     * Stores an order as order/create does (tests may call it to have an order before the app
     * starts); a refusal throws with its error code as the message.
     */
    @Synchronized
    fun createOrder(params: Map<String, String>): StoredOrder {
        val r = Req(params)
        val t = tariff(r["tariff_id"]) ?: throw Fail("TARIFF_NOT_FOUND")
        val preOrder = r["order_time"].isNotEmpty()
        val at = if (preOrder) SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).parse(r["order_time"])!!.time else now()
        if (preOrder && at < now() + t.d("min_pre_order_time").toLong() * 60_000) throw Fail("BAD_MIN_PRE_ORDER_TIME_TARIFF")
        val shop = t.s("tariff_type") == "SHOP"
        if (shop && shopCart(r, t).isEmpty()) throw Fail("EMPTY_CART")
        if (!shop && t.s("tariff_type") != "BOAT" && points(r["address"]).isEmpty()) throw Fail("EMPTY_ADDRESS")
        val o = StoredOrder(++lastOrderId, r.params, parse(r["address"]), cityId(r), at / 1000, quote(r, t))
        o.waitingPrepayment = if (r["require_payment"] == "1") 1 else 0
        setStatus(o, if (preOrder) "pre_order" else "new")
        orders[o.id] = o
        if (shop) carts.remove("${o.clientId}:${t.s("provider_id")}")
        return o
    }

    private fun handle(ex: HttpExchange) {
        val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val (status, body) = try {
            synchronized(this) { answer(ex.requestURI.path.trim('/'), Req(params)) }
                ?.let { 200 to gson.toJson(it) } ?: (404 to "")
        } catch (f: Fail) {
            200 to gson.toJson(mapOf("code" to 1, "info" to f.message))
        } catch (e: Exception) {
            500 to "$e"
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The answer body for a path, null for an unknown path. */
    private fun answer(path: String, r: Req): Any? = when (path) {
        "tenant/config" -> ok(mapOf("city_ids" to seed["app_city_ids"]))
        "tenant/cities" -> mapOf("cities" to seed["cities"])
        "tenant/tariffs" -> ok(ofCity("tariffs", r).map(this::pub))
        "tenant/car-models" -> ofCity("tariffs", r).map { it.s("tariff_id") }
            .let { ids -> ok(seed.list("car_models").filter { it.s("tariff_id") in ids }) }
        "tenant/tariff-groups" -> ok(ofCity("tariff_groups", r).map(this::pub))
        "tenant/settings" -> ok(ofCity("settings", r).map(this::pub))
        "tenant/news" -> {
            val news = seed.list("news")
            val size = seed.d("news_page_size").toInt()
            val page = max(1, r["page"].toIntOrNull() ?: 1)
            ok(mapOf("news" to news.drop((page - 1) * size).take(size), "max_page" to (news.size + size - 1) / size))
        }
        "tenant/news/item" ->
            ok(mapOf("news" to seed.list("news").filter { it.s("news_id") == r["news_id"] }, "max_page" to 1))
        "client/sign-in" -> {
            val phone = r["phone"].filter(Char::isDigit).ifEmpty { throw Fail("BAD_PHONE") }
            val c = clients.values.firstOrNull { it.s("phone") == phone } ?: JsonObject().apply {
                addProperty("client_id", "${(clients.keys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: 100) + 1}")
                addProperty("phone", phone)
                addProperty("client_type", "base")
                clients[s("client_id")] = this
            }
            ok(mapOf("client_id" to c.s("client_id"), "name" to c.s("name"), "client_type" to c.s("client_type")))
        }
        "client/bonuses" -> ok(mapOf(
            "personal_bonus" to mapOf("value" to clients[r["client_id"]]?.s("bonus").orEmpty().ifEmpty { "0" }),
            "currency" to mapOf("code" to city(cityId(r))?.s("currency"), "minor_unit" to 2)
        ))
        "client/addresses" ->
            ok(clientList(r, "own").map { (o, a) -> mapOf("id" to o["id"], "type" to o.s("type"), "address" to a) })
        "client/history" -> ok(clientList(r, "history").map { (o, a) -> mapOf("address" to a, "label" to o.s("label")) })
        "order/cars" -> {
            val p = r.point() ?: throw Fail("BAD_POINT")
            val models = modelsOf(r["tariff_id"])
            val except = r["except_car_models"].split(",")
            ok(mapOf("cars" to seed.list("cars").filter {
                (models.isEmpty() || it.s("_model_id") in models) && it.s("_model_id") !in except &&
                    km(p, it.ll()!!) <= seed.d("car_radius_km")
            }.map { c -> (pub(c) as JsonObject).apply { addProperty("is_free", isFree(c)) } }))
        }
        "order/costing" -> {
            val g = quote(r, null)
            val tariffs = r["tariff_ids"].split(",").mapNotNull(this::tariff).filter { it.s("tariff_type") in ROUTE_PRICED }
            ok(mapOf(
                "general" to mapOf(
                    "summary_distance" to round1(g.km), "summary_time" to round1(g.minutes), "routeLine" to g.line
                ),
                "tariffs" to tariffs.map { t ->
                    val q = quote(r, t)
                    mapOf(
                        "tariff_id" to t.s("tariff_id"), "is_fix" to q.fix,
                        "summary_cost" to money(q.cost), "summary_cost_no_discount" to money(q.full)
                    )
                }
            ))
        }
        "order/price" -> quote(r, tariff(r["tariff_id"])).let { q ->
            ok(mapOf("cost_result" to mapOf(
                "summary_cost" to money(q.cost), "summary_cost_no_discount" to money(q.full),
                "summary_time" to "${q.minutes.roundToInt()}", "summary_distance" to "${round1(q.km)}",
                "promo_active" to q.promo, "route_line" to q.line
            )))
        }
        "order/create" -> createOrder(r.params).let { o ->
            ok(mapOf(
                "order_id" to o.id, "order_number" to o.number, "type" to o.status,
                "waiting_for_prepayment" to o.waitingPrepayment
            ))
        }
        "order/info" -> order(r).let { if (autoAdvance) advance(it); ok(mapOf("order_info" to info(it))) }
        "order/active" -> ok(activeOrders(r["client_id"]).map(this::info))
        "order/reject" -> order(r).let { o ->
            if (o.status !in REJECTABLE) throw Fail("QUEUE_IS_NOT_EXISTS")
            setStatus(o, "rejected", r["status_id"].toIntOrNull())
            if (r["comment"].isNotBlank()) o.statusDescription = r["comment"]
            ok(1)
        }
        "order/tips" -> order(r).let { o ->
            if (o.status != "completed" || (r["value"].toDoubleOrNull() ?: 0.0) <= 0) throw Fail("BAD_TIPS")
            o.tips = "${r["type"]}:${r["value"]}"
            ok(1)
        }
        "order/chat" -> ok(order(r).chat)
        "order/chat/send" -> order(r).let { o ->
            o.chat += message(r["text"].ifBlank { throw Fail("EMPTY_MESSAGE") }, "2")
            ok(o.chat)
        }
        "geo/reverse" -> {
            val p = r.point() ?: throw Fail("BAD_POINT")
            ok(seed.list("addresses").map { it to km(p, it.ll()!!) }.filter { it.second <= seed.d("reverse_radius_km") }
                .sortedBy { it.second }.take(r["limit"].toIntOrNull() ?: 10).map { geoItem(it.first) }, "results")
        }
        "geo/autocomplete" -> {
            val words = r["text"].lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
            val city = cityId(r)
            val p = r.point()
            ok(seed.list("addresses").filter { a ->
                words.isNotEmpty() && a.s("city_id") == city &&
                    words.all { w -> listOf("street", "house", "label").any { a.s(it).lowercase().contains(w) } }
            }.sortedBy { a -> p?.let { km(it, a.ll()!!) } ?: 0.0 }.take(10).map(this::geoItem), "results")
        }
        "geo/distance" -> {
            val to = r.point() ?: throw Fail("BAD_POINT")
            ok(r["origins"].split(";").mapNotNull { ll(it.substringBefore(","), it.substringAfter(",")) }.map {
                mapOf("duration" to max(1, ceil(km(it, to) / seed.d("average_speed_kmh") * 60).toInt()))
            }, "results")
        }
        "shop/providers" -> ok(seed.list("providers").filter { p ->
            when {
                r["provider_id"].isNotEmpty() -> p.s("id") == r["provider_id"]
                r["tariff_id"].isNotEmpty() -> p.s("id") == tariff(r["tariff_id"])?.s("provider_id")
                else -> p.s("_city_id") == cityId(r)
            }
        }.map { p ->
            (pub(p) as JsonObject).apply {
                getAsJsonArray("address").map { it.asJsonObject }
                    .forEach { it.addProperty("is_working_now", isOpen(it.s("period"))) }
            }
        })
        "shop/catalog" -> {
            val p = provider(r["provider_id"]) ?: throw Fail("PROVIDER_NOT_FOUND")
            val at = r["address_id"]
            val products = p.list("_products").map { pr ->
                (pub(pr) as JsonObject).apply {
                    if (at.isNotEmpty() && pr.has("_stock")) {
                        addProperty("remainder", pr.getAsJsonObject("_stock")[at]?.asInt ?: 0)
                    }
                }
            }
            ok(mapOf("sections" to p["_sections"], "products" to products, "properties" to p["_properties"]))
        }
        "shop/cart" -> priceCart(r["provider_id"], r["cart"]).let {
            carts["${r["client_id"]}:${r["provider_id"]}"] = it
            ok(it)
        }
        "shop/intervals" -> ok(intervals(provider(r["provider_id"]) ?: throw Fail("PROVIDER_NOT_FOUND"), r["date"]))
        "boats/list" -> ok(seed.list("boats").filter { it.s("_tariff_id") == r["tariff_id"] }.map(this::pub))
        "boats/piers" -> ok(ofCity("piers", r).map(this::pub))
        else -> null
    }

    /** One status step: a pre-order turns new shortly before its time; nothing moves while the prepayment is awaited. */
    private fun advance(o: StoredOrder) {
        val next = when {
            o.waitingPrepayment == 1 -> null
            o.status == "pre_order" -> "new".takeIf { now() >= (o.time - seed.d("pre_order_lead_min").toLong() * 60) * 1000 }
            o.status in FLOW -> FLOW.getOrNull(FLOW.indexOf(o.status) + 1)
            else -> null
        }
        next?.let { setStatus(o, it) }
    }

    /** Whether the shop's delivery zones hold the order's first point (the price request names no shop). */
    private fun serves(shop: JsonObject, r: Req) = points(r["address"]).firstOrNull()
        ?.let { p -> shop.list("polygons").any { inside(p, it.getAsJsonArray("points")) } } == true

    /** The order's price from the tariff's rates and the route through its points (t = null: the route only). */
    private fun quote(r: Req, t: JsonObject?): Quote {
        val type = t?.s("tariff_type").orEmpty()
        val rates = t?.getAsJsonObject("_rates") ?: JsonObject()
        val shopAddress = if (type == "SHOP" && r["delivery_type"] == "delivery") {
            provider(t!!.s("provider_id"))?.list("address")
                ?.let { a -> a.firstOrNull { it.s("id") == r["provider_address_id"] } ?: a.firstOrNull { serves(it, r) } ?: a.firstOrNull() }
        } else null
        val pts = listOfNotNull(shopAddress?.ll()) + points(r["address"])
        val km = pts.zipWithNext { a, b -> km(a, b) }.sum()
        val minutes = km / seed.d("average_speed_kmh") * 60
        val line = pts.zipWithNext { a, b ->
            (0 until 4).map { k ->
                listOf(a.first + (b.first - a.first) * k / 4, a.second + (b.second - a.second) * k / 4).map(::round6)
            }
        }.flatten() + listOfNotNull(pts.lastOrNull()?.toList())
        val count = r["quantity"].toIntOrNull() ?: 1
        val options = allOptions(t?.list("options"))
        var full = parse(r["options"])
            .sumOf { o -> (options.firstOrNull { it.s("option_id") == o.s("option_id") }?.d("cost") ?: 0.0) * o.d("count") }
        full += when (type) {
            "QUANTITATIVE" -> t!!.d("unit_price") * count
            "BOAT" -> (seed.list("boats").firstOrNull { it.s("boat_id") == r["boat_id"] }?.d("price") ?: 0.0) * count
            "SHOP" -> total(shopCart(r, t!!)) + if (shopAddress != null) rates.d("plant") + rates.d("km") * km else 0.0
            else -> rates.d("plant") + rates.d("km") * km + rates.d("min") * minutes
        }
        full = r["price"].toDoubleOrNull() ?: max(full, rates.d("min_cost"))
        val promo = if (r["promo"].isEmpty()) null else promo(r["promo"], t?.s("provider_id").orEmpty())
        val cost = max(0.0, full * (100 - (promo?.d("discount") ?: 0.0)) / 100 - (r["bonus"].toDoubleOrNull() ?: 0.0))
        val verdict = if (r["promo"].isEmpty()) "" else if (promo != null) "1" else "0"
        return Quote(km, minutes, line, full, cost, verdict, rates["fix"]?.asBoolean == true)
    }

    private fun info(o: StoredOrder): Map<String, Any?> {
        val p = o.params
        val done = o.status == "completed"
        return mapOf(
            "order_id" to o.id, "order_number" to o.number, "order_time" to o.time,
            "time_offset" to TimeZone.getDefault().getOffset(o.time * 1000) / 1000,
            "status_group" to o.status, "status_id" to o.statusId, "status_name" to o.statusName,
            "status_description" to o.statusDescription, "waiting_prepayment" to o.waitingPrepayment,
            "predv_price" to money(o.quote.cost), "summary_cost" to money(o.quote.cost),
            "payment" to mapOf("type" to p["payment_type"], "payment_id" to ""),
            "client_offered_price" to p["price"]?.ifEmpty { null }, "order_type" to p["order_type"],
            "tariff" to mapOf("tariff_id" to p["tariff_id"], "name" to tariff(p["tariff_id"].orEmpty())?.s("name")),
            "cart" to mapOf("delivery_type" to p["delivery_type"]), "address" to o.points,
            "city_id" to o.cityId.toIntOrNull(), "route_info" to mapOf("route" to o.quote.line),
            "settings" to mapOf("show_order_chat" to if (o.car != null && o.status in BUSY) 1 else 0),
            "car_data" to carData(o),
            "order_report_link" to if (done) "${baseUrl}order/report?order_id=${o.id}" else null,
            "detail_cost_info" to if (done) mapOf("summary_cost" to money(o.quote.cost)) else null
        )
    }

    /** The assigned car, standing at its own place, then at the pickup, halfway, and at the last point. */
    private fun carData(o: StoredOrder): Map<String, Any>? {
        val c = o.car ?: return null
        val m = seed.list("car_models").first { it.s("model_id") == c.s("_model_id") }
        val line = o.quote.line.ifEmpty { listOf(c.ll()!!.toList()) }
        val at = when (o.status) {
            "car_assigned" -> c.ll()!!.toList()
            "car_at_place" -> line.first()
            "executing" -> line[line.size / 2]
            else -> line.last()
        }
        return mapOf(
            "car_description" to "${m.s("brand")} ${m.s("model")}, ${c.s("_color")}, ${c.s("_number")}",
            "driver_fio" to c.s("_driver"), "driver_photo" to c.s("_photo"), "car_photo" to c.s("_photo"),
            "car_lat" to at[0], "car_lon" to at[1], "degree" to c.d("degree")
        )
    }

    private fun nearestCar(o: StoredOrder): JsonObject? {
        val from = o.quote.line.firstOrNull()?.let { it[0] to it[1] } ?: return null
        val models = modelsOf(o.params["tariff_id"].orEmpty())
        return seed.list("cars").filter { models.isEmpty() || it.s("_model_id") in models }
            .minByOrNull { km(from, it.ll()!!) + if (isFree(it)) 0 else 1000 }
    }

    private fun isFree(car: JsonObject) =
        car["is_free"].asBoolean && orders.values.none { it.car == car && it.status in BUSY }

    /** Delivery intervals of the date within the first address's working hours, from the soonest possible time on. */
    private fun intervals(p: JsonObject, date: String): List<Map<String, String>> {
        val day = SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(date)!!.time
        val (from, to) = hours(p.list("address").firstOrNull()?.s("period").orEmpty()) ?: return emptyList()
        val len = p.d("_interval_minutes").toInt()
        val soon = now() + (p.d("average_cooking_time") + p.d("average_delivery_time")).toLong() * 60_000
        val hm = SimpleDateFormat("HH:mm", Locale.US)
        val today = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(now()) == date
        return (from until to step len).map { day + it * 60_000L }.filter { it >= soon }.map { start ->
            val end = min(start + len * 60_000L, day + to * 60_000L)
            mapOf(
                "interval_id" to "${p.s("id")}-${SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(start)}",
                "date" to date, "value" to "${hm.format(start)}-${hm.format(end)}", "type" to "interval",
                "soon_time" to if (today) hm.format(soon) else ""
            )
        }
    }

    /** "10:00-22:00" as minutes of the day (the end past midnight for night hours). */
    private fun hours(period: String): Pair<Int, Int>? {
        val m = period.split("-").mapNotNull { t ->
            t.trim().split(":").takeIf { it.size == 2 }?.let { it[0].toInt() * 60 + it[1].toInt() }
        }
        return if (m.size == 2) m[0] to (if (m[1] <= m[0]) m[1] + 1440 else m[1]) else null
    }

    private fun isOpen(period: String): Boolean {
        val (from, to) = hours(period) ?: return false
        val now = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }
        return now in from until to || now + 1440 in from until to
    }

    private fun priceCart(providerId: String, json: String): List<CartLine> {
        val products = provider(providerId)?.list("_products").orEmpty()
        return parse(json).mapNotNull { item ->
            val p = products.firstOrNull { it.s("product_id") == item.s("product_id") }
            val count = item.d("quantity").toInt()
            if (p == null || count <= 0) null
            else CartLine(
                p.s("product_id"), p.s("type_id"), p.s("name"), p.s("_type_name"), count, p.s("price"), providerId
            )
        }
    }

    /** The cart the request sends, else the one stored for the client and the tariff's provider. */
    private fun shopCart(r: Req, t: JsonObject) = priceCart(t.s("provider_id"), r["cart"])
        .ifEmpty { carts["${r["client_id"]}:${t.s("provider_id")}"].orEmpty() }

    private fun total(cart: List<CartLine>) =
        cart.sumOf { it.typeCost.toDouble() * it.quantity }

    private fun promo(code: String, providerId: String) = seed.list("promo_codes").firstOrNull {
        it.s("code").equals(code.trim(), true) && it.s("provider_id").let { p -> p.isEmpty() || p == providerId }
    }

    private fun clientList(r: Req, key: String) = clients[r["client_id"]]?.list(key).orEmpty()
        .map { it to seed.list("addresses").first { a -> a.s("_id") == it.s("address_id") } }
        .filter { it.second.s("city_id") == cityId(r) }.map { it.first to pub(it.second) }

    private fun order(r: Req) = r["order_id"].toIntOrNull()?.let { orders[it] }
        ?.takeIf { r["client_id"].isEmpty() || it.clientId == r["client_id"] } ?: throw Fail("ORDER_NOT_FOUND")

    private fun tariff(id: String) = seed.list("tariffs").firstOrNull { it.s("tariff_id") == id }
    private fun provider(id: String) = seed.list("providers").firstOrNull { it.s("id") == id }
    private fun city(id: String) = seed.list("cities").firstOrNull { it.s("city_id") == id }
    private fun ofCity(key: String, r: Req) = cityId(r).let { id -> seed.list(key).filter { it.s("_city_id") == id } }
    private fun geoItem(a: JsonObject) = mapOf("address" to pub(a), "type" to a.s("_type"))
    private fun points(json: String) = parse(json).mapNotNull { it.ll() }
    private fun modelsOf(tariffId: String) =
        seed.list("car_models").filter { it.s("tariff_id") == tariffId }.map { it.s("model_id") }
    private fun allOptions(list: List<JsonObject>?): List<JsonObject> =
        list.orEmpty().flatMap { listOf(it) + allOptions(it.list("options")) }

    /** The request's city; when city_id is empty, the one its tariff, provider, order or point implies, else the first. */
    private fun cityId(r: Req): String = r["city_id"].ifEmpty {
        tariff(r["tariff_id"])?.s("_city_id") ?: provider(r["provider_id"])?.s("_city_id")
            ?: r["order_id"].toIntOrNull()?.let { orders[it] }?.cityId
            ?: r.point()
                ?.let { p -> seed.list("cities").firstOrNull { inside(p, it.getAsJsonArray("polygon")) }?.s("city_id") }
            ?: seed.list("cities").first().s("city_id")
    }

    private fun ok(result: Any?, key: String = "result") = mapOf("code" to 0, "info" to "OK", key to result)

    /** A copy without the server's own keys. */
    private fun pub(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o ->
            e.asJsonObject.entrySet().filter { !it.key.startsWith("_") }.forEach { o.add(it.key, pub(it.value)) }
        }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(pub(it)) } }
        else -> e
    }

    class Fail(info: String) : Exception(info)

    private class Req(val params: Map<String, String>) {
        operator fun get(key: String) = params[key].orEmpty()
        fun point() = ll(this["lat"], this["lon"])
    }

    /** An order as order/create stored it: the request's parameters, its points, time (epoch s) and price. */
    class StoredOrder(
        val id: Int, val params: Map<String, String>, val points: List<JsonObject>, val cityId: String,
        val time: Long, val quote: Quote
    ) {
        val number = "${1000 + id}"
        val clientId get() = params["client_id"].orEmpty()
        var status = ""
        var statusId = 0
        var statusName = ""
        var statusDescription = ""
        var waitingPrepayment = 0
        var car: JsonObject? = null
        /** "type:value" of the tips given. */
        var tips: String? = null
        val chat = CopyOnWriteArrayList<Map<String, String>>()
    }

    /** Distance (km) and time (min) of the route, its line, the price before and after promo and bonuses. */
    class Quote(
        val km: Double, val minutes: Double, val line: List<List<Double>>, val full: Double, val cost: Double,
        val promo: String, val fix: Boolean
    )

    /** A cart entry as shop/cart answers it (keys in snake case). */
    class CartLine(
        val productId: String, val typeId: String, val productName: String, val typeName: String, val quantity: Int,
        val typeCost: String, val shopProvider: String
    )

    private companion object {
        val FLOW = listOf("new", "car_assigned", "car_at_place", "executing", "completed")
        val CAR_STAGES = FLOW.drop(1)
        val BUSY = listOf("car_assigned", "car_at_place", "executing")
        val FINAL = listOf("completed", "rejected")
        val REJECTABLE = listOf("new", "pre_order", "car_assigned")
        val ROUTE_PRICED = listOf("TAXI", "PRICE_OFFERING")

        fun now() = System.currentTimeMillis()
        fun message(text: String, type: String) = mapOf("text" to text, "time" to "${now()}", "type" to type)
        fun JsonObject.s(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        fun JsonObject.d(key: String) = s(key).toDoubleOrNull() ?: 0.0
        fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
        fun JsonObject.ll() = ll(s("lat"), s("lon"))
        fun ll(lat: String, lon: String): LatLon? = lat.toDoubleOrNull()?.let { a -> lon.toDoubleOrNull()?.let { a to it } }
        fun parse(json: String): List<JsonObject> =
            if (json.isBlank()) emptyList() else JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }
        fun form(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        fun money(x: Double) = "${x.roundToInt()}"
        fun round1(x: Double) = (x * 10).roundToInt() / 10.0
        fun round6(x: Double) = Math.round(x * 1e6) / 1e6

        /** Great-circle distance in km. */
        fun km(a: LatLon, b: LatLon): Double {
            val h = sin(Math.toRadians(b.first - a.first) / 2).pow(2) + cos(Math.toRadians(a.first)) *
                cos(Math.toRadians(b.first)) * sin(Math.toRadians(b.second - a.second) / 2).pow(2)
            return 2 * 6371 * asin(sqrt(h))
        }

        /** Ray casting over the polygon's [lat, lon] points. */
        fun inside(p: LatLon, polygon: JsonArray): Boolean {
            val v = polygon.map { it.asJsonArray[0].asDouble to it.asJsonArray[1].asDouble }
            return v.indices.count { i ->
                val (ay, ax) = v[i]
                val (by, bx) = v[(i + 1) % v.size]
                (ay > p.first) != (by > p.first) && p.second < (bx - ax) * (p.first - ay) / (by - ay) + ax
            } % 2 == 1
        }
    }
}
