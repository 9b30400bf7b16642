package com.caltatia.taxikip.ui.dialog.provider_addresses_polygon

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.base.BaseAddress
import com.caltatia.taxikip.data.model.base.IHasId
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.model.shop.address.ProviderAddress
import com.caltatia.taxikip.ui.base.BottomSheetStyledMvpDialog
import com.caltatia.taxikip.ui.base.recyclerview.BaseItemsAdapter
import com.caltatia.taxikip.ui.dialog.provider_addresses_polygon.list.ProviderAddressViewHolder
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.dialog_provider_polygon_info.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import stubs.map.MapRendererView

/**
 * The provider's shops with their working hours, and a map whose centre marker tells whether a
 * shop delivers there and the nearest known address. A shop's row moves the map to it.
 */
class ProviderPolygonInfoDialog : BottomSheetStyledMvpDialog(), ProviderPolygonInfoView {

    companion object {
        /** The bundle must hold a "provider_id" string. */
        fun newInstance(bundle: Bundle?) = ProviderPolygonInfoDialog().apply { arguments = bundle }
    }

    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_provider_polygon_info, null) as ViewGroup
    }

    val presenter by moxyPresenter {
        ProviderPolygonInfoPresenter(get<Context>(), get(), get(), get(), requireArguments().getString("provider_id")!!)
    }

    /** True while the point under the marker is being checked. */
    private var isReverseRunning = false

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        root.map.listener = object : MapRendererView.CameraListener {
            override fun onCameraMoveStarted() {}

            override fun onCameraIdle() = handleReverse()
        }
    }

    override fun showProviderInfo(provider: Provider, addressList: List<IHasId>) {
        root.tv_title.text = provider.name
        root.map.markers = provider.address.map { LatLng(it.lat.toDouble(), it.lon.toDouble()) }
        root.rv_addresses.adapter =
            BaseItemsAdapter(addressList, object : ProviderAddressViewHolder.ProviderAddressListener {
                override fun workingHours(address: ProviderAddress) = address.period ?: address.periodRaw

                override fun onItemClick(item: IHasId) = presenter.onAddressClicked(item as ProviderAddress)
            })
    }

    override fun showAddress(address: BaseAddress?) {
        (address as? ProviderAddress)?.let { root.map.moveCamera(LatLng(it.lat.toDouble(), it.lon.toDouble())) }
    }

    /** Checks the map's centre unless a check runs; the map moved meanwhile is checked after it. */
    override fun handleReverse() {
        if (isReverseRunning) return
        isReverseRunning = true
        presenter.checkPoint(root.map.target)
    }

    override fun showMarkerState(isEnabled: Boolean) {
        root.tv_marker_state.setText(if (isEnabled) R.string.delivery_here else R.string.no_delivery_here)
        root.tv_marker.alpha = if (isEnabled) 1f else 0.5f
    }

    override fun showMarkerText(text: String) {
        root.tv_marker.text = text
    }

    override fun unlockMovedWithReverseFlag() {
        isReverseRunning = false
        if (presenter.point != root.map.target) handleReverse()
    }
}
