/*
 * Outcome of a geo request: data on Success, the failure on Error.
 */
package com.caltatia.taxikip.data.network

sealed class RequestGeoResult<out T> {
    class Success<out T>(val data: T) : RequestGeoResult<T>()

    class Error(val throwable: Throwable) : RequestGeoResult<Nothing>()
}
