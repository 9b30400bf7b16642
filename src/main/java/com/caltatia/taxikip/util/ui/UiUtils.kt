/*
 * Stateless helpers used across screens: a long snackbar over the activity content, the states of
 * the fullscreen loading and warning overlay, soft keyboard show and hide through
 * InputMethodManager, legacy-mode HTML parsing, and toolbar and status bar heights in pixels. Each
 * height falls back to 0 when it cannot be resolved.
 */
package com.caltatia.taxikip.util.ui

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.caltatia.taxikip.R
import com.google.android.material.snackbar.Snackbar

object UiUtils {

    fun showSnackBar(text: String, activity: Activity) {
        // Anchored on android.R.id.content, the root of the activity's own layout, so callers need
        // no view of their own.
        Snackbar.make(activity.findViewById<View>(android.R.id.content), text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Drives a view_fullscreen_dialog overlay. "LOADING" shows the progress bar alone, "WARNING" the
     * message and the icon (each only when given), any other state, such as "HIDDEN", hides it.
     */
    fun changeFullscreenDialogState(view: View, state: String, errorMessage: String? = null, errorIcon: Int? = null) {
        val progress = view.findViewById<ProgressBar>(R.id.pb_fullscreen)
        val icon = view.findViewById<ImageView>(R.id.iv_fullscreen_icon)
        val message = view.findViewById<TextView>(R.id.tv_fullscreen_message)
        when (state) {
            "LOADING" -> {
                progress.show()
                icon.hide()
                message.hide()
                view.show()
            }
            "WARNING" -> {
                progress.hide()
                // A null errorIcon hides any icon left over from an earlier WARNING call instead
                // of keeping it.
                errorIcon?.let {
                    icon.setImageResource(it)
                    icon.show()
                } ?: icon.hide()
                message.text = errorMessage
                // The text is set before this check, so a null or empty message also clears the
                // old text while the view is hidden.
                if (errorMessage.isNullOrEmpty()) message.hide() else message.show()
                view.show()
            }
            else -> view.hide()
        }
    }

    fun hideKeyboard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 hides even a keyboard the user opened explicitly.
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hides the keyboard from view, or else from the focused view or the content of the activity.
     */
    fun hideKeyboard(activity: Activity, view: View? = null) {
        hideKeyboard(view ?: activity.currentFocus ?: activity.findViewById<View>(android.R.id.content))
    }

    fun showKeyboard(view: View) {
        // Focus comes first because showSoftInput acts on the view that holds input focus.
        view.requestFocus()
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun getToolbarHeight(activity: Activity): Int {
        val value = TypedValue()
        // A theme without actionBarSize gives 0; otherwise the dimension is converted with the
        // current display metrics.
        if (!activity.theme.resolveAttribute(R.attr.actionBarSize, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
    }

    fun getStatusBarHeight(activity: Activity): Int {
        // Looks the platform's own status_bar_height dimension up by name; an id of 0 means it is
        // absent.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
