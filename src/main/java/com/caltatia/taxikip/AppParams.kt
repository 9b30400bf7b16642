package com.caltatia.taxikip

object AppParams {
    /** Turns on the long pre-order window of one shop brand; off in this build. */
    val isMirSushi = false

    /**
     * The API base URL. When null the string resource api_base_url is used; tests and the start
     * command set it to the server stand-in's address.
     */
    var baseUrl: String? = null
}
