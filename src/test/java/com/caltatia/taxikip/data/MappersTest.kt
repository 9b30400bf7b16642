/*
 * Parses server JSON with Gson into the network response classes, runs it through each storage
 * mapper and checks the cached model. Most assertions compare a list of several fields at once, so
 * one failure shows the whole group. Mappers that need others receive them through their
 * constructors, and the provider mappers have cityId set before mapping, which the addresses then
 * carry.
 */
package com.caltatia.taxikip.data

import com.caltatia.taxikip.data.network.response.order.OrderInfo
import com.caltatia.taxikip.data.network.response.order.OrderListItem
import com.caltatia.taxikip.data.network.response.shop.ProviderAddressItem
import com.caltatia.taxikip.data.storage.mappers.order.AddressItemToAddressMapper
import com.caltatia.taxikip.data.storage.mappers.order.OrderInfoToOrderMapper
import com.caltatia.taxikip.data.storage.mappers.order.OrderListItemToOrderMapper
import com.caltatia.taxikip.data.storage.mappers.order.TimeIntervalToOrderTimeIntervalMapper
import com.caltatia.taxikip.data.storage.mappers.shop.CartResponseItemToCartItemMapper
import com.caltatia.taxikip.data.storage.mappers.shop.DeliveryTypeStrToDeliveryTypeMapper
import com.caltatia.taxikip.data.storage.mappers.shop.ProviderAddressItemToProviderAddress
import com.caltatia.taxikip.data.storage.mappers.shop.ProviderAddressToAddressMapper
import com.caltatia.taxikip.data.storage.mappers.shop.ProviderItemToProviderMapper
import com.caltatia.taxikip.data.storage.mappers.shop.address.ProviderAddressPolygonToPolygonMapper
import com.caltatia.taxikip.util.business.BusinessUtils
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Server JSON through each mapper. order_time 1700000000 is 14.11.2023 22:13:20 GMT. */
class MappersTest {

    /**
     * Reified so Gson receives the runtime class; calls without a type argument get T from the
     * mapper's parameter type.
     */
    private inline fun <reified T> parse(json: String): T = Gson().fromJson(json, T::class.java)

    private fun shopMapper() = ProviderAddressItemToProviderAddress(ProviderAddressPolygonToPolygonMapper())

    @Test
    fun orderInfo() {
        val mapper = OrderInfoToOrderMapper(AddressItemToAddressMapper())
        fun map(json: String) = mapper.responseToCached(parse<OrderInfo>(json))
        val new = map("""{"order_time":1700000000,"time_offset":10800,"status_group":"new",
            "order_type":"TAXI","client_offered_price":"500","payment":{"type":"CARD","payment_id":"4111"},
            "car_data":{"car_description":"Kia","driver_fio":"Ivan","driver_photo":"d.jpg","car_photo":"c.jpg",
            "car_lat":55.7,"car_lon":37.6,"degree":90},"settings":{"show_order_chat":1},"city_id":3,
            "address":[{"street":"Lenina"}],"summary_cost":"100","detail_cost_info":{"summary_cost":"120"},
            "route_info":{"route":[[55.7,37.6]]}}""")
        // time_offset adds seconds: 10800 puts the time three hours after the offset-free cash
        // case below. A new TAXI order with client_offered_price becomes TAXI_OFFERED, and CARD
        // puts payment_id into pan while companyId stays null.
        assertEquals(listOf("15.11.2023 01:13:20", "TAXI_OFFERED", "4111", null, "Kia", "Ivan", "d.jpg"),
            with(new) { listOf(orderTime, orderType, pan, companyId, car, driver, photo) })
        // degree arrives as an integer and is kept as a Float.
        assertEquals(listOf(55.7, 37.6, 90f), new.carObject!!.run { listOf(lat, lon, degree) })
        // summary_cost from detail_cost_info (120) wins over the top-level one (100), and
        // show_order_chat 1 turns the chat on.
        assertEquals(listOf(true, "120"), listOf(new.settings.isChatEnabled, new.summaryCost))
        assertEquals(listOf(LatLng(55.7, 37.6)), new.routeList)
        // The order's numeric city_id is copied onto each address as a string.
        assertEquals("3", new.addresses.single().cityId)

        val done = map("""{"order_time":1700000000,"time_offset":-18000,"status_group":"completed","order_type":"TAXI",
            "client_offered_price":"500","predv_price":"450","payment":{"type":"CORP_BALANCE","payment_id":"12"}}""")
        // A completed order keeps TAXI despite the offered price, fixCost comes from predv_price,
        // CORP_BALANCE puts payment_id into companyId rather than pan, and no car_data means no
        // car object. -18000 shifts the time five hours earlier.
        assertEquals(listOf("14.11.2023 17:13:20", "TAXI", "450", "12", null, null, false),
            with(done) { listOf(orderTime, orderType, fixCost, companyId, pan, carObject, settings.isChatEnabled) })

        val cash = map("""{"order_time":1700000000,"status_group":"new","order_type":"TAXI",
            "payment":{"type":"CASH","payment_id":"x"},"car_data":{"driver_fio":"Petrov"}}""")
        // No time_offset means no shift, no offered price keeps TAXI although the order is new,
        // and CASH fills neither pan nor companyId.
        assertEquals(listOf("14.11.2023 22:13:20", "TAXI", "CASH", null, null),
            with(cash) { listOf(orderTime, orderType, paymentType, pan, companyId) })
        // A car_data block with only the driver still yields a car object, with coordinates and
        // degree at zero.
        assertEquals(listOf(0.0, 0.0, 0f), cash.carObject!!.run { listOf(lat, lon, degree) })
    }

    @Test
    fun orderListItem() {
        val mapper = OrderListItemToOrderMapper(AddressItemToAddressMapper())
        fun map(json: String) = mapper.responseToCached(parse<OrderListItem>(json))
        val new = map("""{"order_time":1700000000,"time_offset":7200,"status_group":"new",
            "order_type":"TAXI","client_offered_price":"300","status_description":"d",
            "payment":{"type":"CARD","payment_id":"4111"}}""")
        // 7200 gives two hours. Unlike the order-info mapper, this one leaves pan null for CARD
        // and drops status_description on a new order.
        assertEquals(listOf("15.11.2023 00:13:20", "TAXI_OFFERED", "CARD", null, null),
            with(new) { listOf(orderTime, orderType, paymentType, pan, statusDescription) })

        val rejected = map("""{"status_group":"rejected","status_description":"No cars","order_type":"TAXI",
            "client_offered_price":"300","time_offset":-10800}""")
        // A missing order_time counts as 0, so the result is the epoch start moved back three
        // hours; a rejected order keeps its status_description.
        assertEquals(listOf("31.12.1969 21:00:00", "TAXI", "No cars"),
            with(rejected) { listOf(orderTime, orderType, statusDescription) })
    }

    @Test
    fun cartItem() {
        val item = CartResponseItemToCartItemMapper().responseToCached(parse("""{"type_id":"t1",
            "additive_array":[{"id":"a1","name":"Cheese","cost":"30"},{"id":"a2","name":"Olives","cost":"20"}]}"""))
        // Additive ids are joined with commas in array order.
        assertEquals("a1,a2", item.additiveIds)
        assertEquals(listOf("Cheese:30", "Olives:20"), item.additiveList.map { "${it.name}:${it.cost}" })
    }

    @Test
    fun providerWithAddresses() {
        val mapper = ProviderItemToProviderMapper(shopMapper()).apply { cityId = "3" }
        val provider = mapper.responseToCached(parse("""{"id":"5","allow_pre_order":"1","pre_order_time":"30",
            "address":[{"id":"s1","lat":"55.7","lon":"37.6","delivery_type":["delivery","pickup"],
            "period":"10:00-22:00","period_text":"10-22","disabled_orders_description":" closed ",
            "polygons":[{"points":[[55.0,37.0],[55.1,37.1]]}]},
            {"id":"s2","lat":"55.8","lon":"37.7","period":"5","is_address_enabled":false,"is_working_now":true}]}"""))
        // allow_pre_order "1" becomes true and pre_order_time an Int; the last four fields take
        // these values when the JSON has none.
        assertEquals(listOf(true, 30, "items", "rectangle", "0.00", "0"), with(provider) {
            listOf(allowPreOrder, timeBeforePreOrder, catalogType, itemsImageFormat, cutleryCost, averageCookingTime)
        })
        val (s1, s2) = provider.address
        // delivery_type is joined with commas, the disabled description is trimmed, a missing
        // is_address_enabled means enabled and a missing is_working_now means closed.
        assertEquals(listOf("delivery,pickup", "10:00-22:00", "10-22", "closed", true, false),
            with(s1) { listOf(typeDelivery, periodRaw, period, disabledOrdersDescription, isAddressEnabled, isOpen) })
        assertEquals(listOf(listOf(LatLng(55.0, 37.0), LatLng(55.1, 37.1))), s1.polygons)
        // The second address keeps its own flags, has no polygons, and takes providerId from the
        // provider and cityId from the mapper; its period "5" leaves periodRaw empty.
        assertEquals(listOf("", "", false, true, 0, "5", "3"),
            with(s2) { listOf(typeDelivery, periodRaw, isAddressEnabled, isOpen, polygons.size, providerId, cityId) })
        // Only "1" enables pre-orders; the string "true" gives false.
        assertEquals(false, mapper.responseToCached(parse("""{"id":"6","allow_pre_order":"true"}""")).allowPreOrder)
    }

    @Test
    fun providerAddressToAddress() {
        val shops = shopMapper().apply { cityId = "3" }.responseToCachedList(parse<Array<ProviderAddressItem>>(
            """[{"id":"s1","lat":"55.7","lon":"37.6"},{"id":"s2","lat":"55.8","lon":"37.7"}]""").toList())
        val mapper = ProviderAddressToAddressMapper()
        val list = mapper.responseToCachedList(shops)
        assertEquals(listOf(0, 1), list.map { it.position })
        list.forEach {
            assertEquals(listOf("AUTOCOMPLETE", "3"), listOf(it.useType, it.cityId))
            // Each hash is the one BusinessUtils computes for that address, and the two addresses
            // get different hashes.
            assertEquals(BusinessUtils.addressHashString(it), it.hash)
        }
        assertNotEquals(list[0].hash, list[1].hash)
        // Mapping one item alone leaves hash empty; only the list call fills it.
        assertEquals("", mapper.responseToCached(shops[1]).hash)
    }

    @Test
    fun timeInterval() {
        val i = TimeIntervalToOrderTimeIntervalMapper().responseToCached(parse(
            """{"interval_id":"9","date":"15.11.2023","value":"10-12","type":"today","soon_time":"40"}"""))
        assertEquals(listOf("9", "15.11.2023", "10-12", "today", "40"), with(i) { listOf(intervalId, date, value, type, soonTime) })
    }

    @Test
    fun deliveryType() {
        val mapper = DeliveryTypeStrToDeliveryTypeMapper()
        // Matching is case-sensitive: the empty string and "Delivery" both fall back to PICKUP.
        assertEquals(listOf("DELIVERY", "INSIDE", "PICKUP", "PICKUP", "PICKUP"),
            listOf("delivery", "inside", "pickup", "", "Delivery").map { mapper.responseToCached(it).name })
    }
}
