package com.caltatia.taxikip.ui.other.maps

import android.graphics.Point
import com.caltatia.taxikip.data.model.tenant.City
import com.google.android.gms.maps.model.LatLng

object MapFactory {

    /**
     * The map fragment for the profile's map setting. This build has one renderer, so every setting
     * gets a PlainMapFragment; the two flags name renderer features it does not have.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getFragmentMap(map: Int, callback: MapFragmentCallback, bias: Int, liteMode: Boolean, traffic: Boolean): MapController =
        PlainMapFragment().also {
            it.callback = callback
            it.bias = bias
        }

    interface MapFragmentCallback {
        fun onMarkerPositionReceived(point: Point)

        /** The city under the camera target; null outside every city. */
        fun onPolygonDetect(city: City?)

        fun onReverseRequest(location: LatLng)

        /** 1 = the camera moves, 2 = it stopped and the address loads. */
        fun onMapChangedState(state: Int)

        fun onReceiveDurations(min: Int)

        fun setMarkerState(markerState: Pair<Boolean, Pair<Boolean, String>>)

        fun onMotionAction(actionType: Int)

        fun onDockClicked(dockId: String)

        fun onBoatClicked(boatId: String)

        fun prepareCarsRequest()
    }
}
