/*
 * Helpers over Context and View: a theme attribute resolved to a color, dp converted to pixels,
 * drawables loaded through ContextCompat, and visibility toggles where hide uses GONE so the view
 * frees its layout space.
 */
package com.caltatia.taxikip.util.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.getColorFromAttr(@AttrRes attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A color resource reference leaves its id in resourceId; a literal color has resourceId 0 and
    // its value in data.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/**
 * Truncates, so 3 dp at density 2.75 gives 8.25 and then 8.
 */
fun getDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

fun Context.getDrawableCompat(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(this, res)

@JvmName("getDrawableCompatFor")
fun getDrawableCompat(context: Context, @DrawableRes res: Int): Drawable? = context.getDrawableCompat(res)

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}
