package com.caltatia.taxikip.data.state

sealed class ScreenState {
    object Loading : ScreenState()

    class Success(val result: Int = 0) : ScreenState()

    class Warning(val errorMessage: String) : ScreenState()

    /**
     * resource is the id of the icon to show with the message.
     */
    class Error(val errorMessage: String? = null, val resource: Int? = null) : ScreenState()
}
