package com.caltatia.taxikip.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry point to Glide. No generated API is built here, so with() hands on to
 * Glide.with().
 */
object GlideApp {

    fun with(context: Context): RequestManager = Glide.with(context)
}
