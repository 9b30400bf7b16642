/*
 * Declares the Koin definitions that the app resolves by type. Each get() inside a definition is
 * filled from whichever definition matches that constructor parameter's type, so the number of
 * get() calls must match each class's constructor. Singles are built on first request and then
 * shared. Factories and the view model are built anew on each request.
 */
package com.caltatia.taxikip.di

import com.caltatia.taxikip.data.PreferencesHelper
import com.caltatia.taxikip.data.network.ApiClient
import com.caltatia.taxikip.data.repository.GeoRepository
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.order.OrderRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepository
import com.caltatia.taxikip.data.repository.tenant.TenantRepositoryImpl
import com.caltatia.taxikip.data.storage.mappers.CarItemToCarMapper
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
import com.caltatia.taxikip.data.storage.mappers.tariff.TariffGroupResponseToTariffGroupMapper
import com.caltatia.taxikip.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.caltatia.taxikip.data.storage.mappers.tenant.TipsValuesToTipsMapper
import com.caltatia.taxikip.ui.dialog.autocomplete.AutocompleteViewModel
import com.caltatia.taxikip.ui.dialog.date_interval_selection.IntervalSelectionPresenter
import com.caltatia.taxikip.ui.main.provider.MainProviderPresenter
import com.caltatia.taxikip.ui.main.taxi.fragments.MainPresenter
import com.caltatia.taxikip.ui.other.news.NewsPresenter
import com.caltatia.taxikip.ui.main.taxi.step_creation.fragment.order_creation.OrderCreationPresenter
import com.caltatia.taxikip.ui.shop.catalog.CatalogPresenter
import com.caltatia.taxikip.ui.shop.checkout.ShopCheckoutPresenter
import com.caltatia.taxikip.ui.tracking.detail_order.DetailOrderPresenter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Repositories, the API client and the preferences are singles (the repositories keep their cached
 * tables in memory); mappers and presenters are made anew for each user.
 */
val appModule = module {
    single { ApiClient(get()) }
    single { PreferencesHelper(get()) }
    single { ProfileRepository(get(), get()) }
    // Bound under the interface only, so consumers must ask for TenantRepository. A constructor
    // parameter typed TenantRepositoryImpl would find no definition.
    single<TenantRepository> { TenantRepositoryImpl(get(), get(), get()) }
    single { OrderRepository(get(), get(), get(), get()) }
    single { GeoRepository(get()) }
    // As singles, these live as long as the Koin container, so whatever they hold in memory is
    // shared by every presenter that receives them.
    single { ShopRepository(get(), get(), get(), get()) }

    factory { AddressItemToAddressMapper() }
    factory { CarItemToCarMapper() }
    factory { OrderInfoToOrderMapper(get()) }
    factory { OrderListItemToOrderMapper(get()) }
    factory { TimeIntervalToOrderTimeIntervalMapper() }
    factory { CartResponseItemToCartItemMapper() }
    factory { DeliveryTypeStrToDeliveryTypeMapper() }
    // Its addressId and providerId are mutable, but as a factory each requester gets its own
    // instance, so values set on one are never seen through another.
    factory { ProviderAddressPolygonToPolygonMapper() }
    factory { ProviderAddressItemToProviderAddress(get()) }
    factory { ProviderItemToProviderMapper(get()) }
    factory { ProviderAddressToAddressMapper() }
    factory { TariffResponseToTariffMapper() }
    factory { TariffGroupResponseToTariffGroupMapper() }
    factory { TipsValuesToTipsMapper() }

    // Ten get() calls are resolved each time a presenter is created. If a parameter type has no
    // definition, Koin throws when this presenter is requested, not at startup.
    factory { MainPresenter(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    factory { OrderCreationPresenter(get(), get(), get(), get()) }
    factory { DetailOrderPresenter(get(), get(), get(), get(), get(), get(), get()) }
    factory { CatalogPresenter(get(), get(), get(), get(), get()) }
    factory { ShopCheckoutPresenter(get(), get(), get(), get(), get(), get()) }
    factory { IntervalSelectionPresenter(get(), get()) }
    factory { MainProviderPresenter(get(), get(), get(), get(), get()) }
    factory { NewsPresenter(get(), get()) }
    // Unlike the presenters, this is kept in the owner's ViewModelStore, so it survives
    // configuration changes and the same owner gets the same instance back.
    viewModel { AutocompleteViewModel(get(), get(), get(), get()) }
}
