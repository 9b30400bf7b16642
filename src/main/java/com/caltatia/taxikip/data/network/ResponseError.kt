package com.caltatia.taxikip.data.network

/**
 * An error answer of the server; info is its error code, e.g. "QUEUE_IS_NOT_EXISTS".
 */
class ResponseError(val info: String) : Exception(info)
