package com.caltatia.taxikip.data.network

import com.caltatia.taxikip.data.network.response.order.CreateOrderResult
import com.caltatia.taxikip.data.network.response.order.OrderInfo
import io.reactivex.disposables.Disposable

/**
 * Callbacks of a listener-style request, on the main thread: onPreExecute first, then onSuccess
 * or onError, then onPostExecute. Each request calls the one onSuccess that fits its answer.
 */
interface RequestCallbackListener {
    fun onPreExecute(disposable: Disposable)

    fun onPostExecute()

    fun onError(throwable: Throwable)

    fun onSuccess(list: List<Any>) {}

    fun onSuccess(result: CreateOrderResult) {}

    fun onSuccess(result: OrderInfo) {}

    fun onSuccess(result: Int) {}
}
