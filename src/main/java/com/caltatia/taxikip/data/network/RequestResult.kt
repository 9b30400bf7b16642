package com.caltatia.taxikip.data.network

/**
 * Outcome of a server request: the answer, an error code the server sent (info), or a failure
 * (an IOException when the network is down).
 */
sealed class RequestResult<out T> {
    class Success<out T>(val data: T) : RequestResult<T>()

    class Warning(val info: String?) : RequestResult<Nothing>()

    class Error(val throwable: Throwable) : RequestResult<Nothing>()
}
