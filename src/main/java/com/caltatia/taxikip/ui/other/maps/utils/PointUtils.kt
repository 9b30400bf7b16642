package com.caltatia.taxikip.ui.other.maps.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

object PointUtils {

    /**
     * A copy of the drawable with the text drawn white in its centre, at half its height (bold when
     * boldText).
     */
    fun drawTextToBitmap(context: Context, @DrawableRes drawableRes: Int, text: String, boldText: Boolean): Bitmap {
        val bitmap = ContextCompat.getDrawable(context, drawableRes)!!.toBitmap().copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height / 2f
            textAlign = Paint.Align.CENTER
            typeface = if (boldText) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // The baseline sits so the glyphs' box is centred vertically.
        val y = bitmap.height / 2f - (paint.descent() + paint.ascent()) / 2
        Canvas(bitmap).drawText(text, bitmap.width / 2f, y, paint)
        return bitmap
    }
}
