package com.caltatia.taxikip.data.repository

import com.caltatia.taxikip.data.model.Address
import com.caltatia.taxikip.data.model.shop.CartItem
import com.caltatia.taxikip.data.network.RequestCallbackListener
import com.caltatia.taxikip.data.network.RequestGeoResult
import com.caltatia.taxikip.data.network.RequestResult
import com.caltatia.taxikip.data.network.ResponseError
import com.caltatia.taxikip.data.network.response.base.BaseResponse
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A repository that runs listener-style requests; dispose() cancels those still pending.
 */
interface BaseRepository {
    fun dispose()
}

/**
 * The error code of a server answer (see ApiService), or null when the answer is a success.
 */
internal fun errorInfo(body: Any): String? = (body as? BaseResponse)?.info?.takeIf { it != "OK" }

internal suspend fun <T : Any> Single<T>.await(): T = suspendCancellableCoroutine { continuation ->
    val disposable = subscribeOn(Schedulers.io())
        .subscribe({ continuation.resume(it) }, { continuation.resumeWithException(it) })
    continuation.invokeOnCancellation { disposable.dispose() }
}

/**
 * Awaits the answer: Success, Warning(info) for a server error, Error for a failure.
 */
internal suspend fun <T : Any> Single<T>.result(): RequestResult<T> =
    try {
        val body = await()
        errorInfo(body)?.let { RequestResult.Warning(it) } ?: RequestResult.Success(body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RequestResult.Error(e)
    }

/**
 * Like result(), for the geo calls: a server error becomes Error(ResponseError(info)).
 */
internal suspend fun <T : Any> Single<T>.geoResult(): RequestGeoResult<T> =
    when (val result = result()) {
        is RequestResult.Success -> RequestGeoResult.Success(result.data)
        is RequestResult.Warning -> RequestGeoResult.Error(ResponseError(result.info ?: ""))
        is RequestResult.Error -> RequestGeoResult.Error(result.throwable)
    }

/**
 * Runs the request on io and reports on the main thread: onPreExecute(disposable) at once, then
 * [onSuccess] with the answer or listener.onError (ResponseError(info) for a server error), then
 * onPostExecute. The disposable stays in [disposables] while the request runs, so the repository's
 * dispose() cancels it.
 */
internal fun <T : Any> Single<T>.deliver(
    listener: RequestCallbackListener,
    disposables: CompositeDisposable,
    onSuccess: (T) -> Unit
) {
    var subscription: Disposable? = null
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe {
            subscription = it
            disposables.add(it)
            listener.onPreExecute(it)
        }
        .doFinally { subscription?.let(disposables::delete) }
        .subscribe({ body ->
            errorInfo(body)?.let { listener.onError(ResponseError(it)) } ?: onSuccess(body)
            listener.onPostExecute()
        }, {
            listener.onError(it)
            listener.onPostExecute()
        })
}

internal val apiGson = Gson()

/**
 * The address as one point of the API's `address` parameter.
 */
internal fun Address.toParams(): Map<String, String> = mapOf(
    "city_id" to cityId, "city" to city, "street" to street, "house" to house, "housing" to housing,
    "porch" to porch, "apt" to (apt ?: ""), "floor" to (floor ?: ""), "intercom" to (intercom ?: ""),
    "comment" to comment, "phone" to (responsiblePhone ?: ""), "lat" to lat, "lon" to lon, "label" to label
)

/**
 * The API's `cart` parameter.
 */
internal fun List<CartItem>.toCartJson(): String = apiGson.toJson(map {
    mapOf("product_id" to it.productId, "type_id" to it.typeId, "quantity" to (it.quantity ?: 0), "additive_ids" to it.additiveIds)
})
