package com.caltatia.taxikip.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView whose height, unless fixed by its layout, follows its picture's aspect ratio at the
 * measured width.
 */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val picture = drawable ?: return
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ||
            picture.intrinsicWidth <= 0 || picture.intrinsicHeight <= 0) return
        setMeasuredDimension(measuredWidth, measuredWidth * picture.intrinsicHeight / picture.intrinsicWidth)
    }
}
