package com.caltatia.taxikip.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * True when at least one of the permissions is granted.
 */
fun Context.hasSomePermissions(vararg permissions: String): Boolean =
    permissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * True when there is no dialog, it is not added, or its window was dismissed (its removal may still
 * be pending), so a new one may be shown.
 */
fun DialogFragment?.isNotShowing(): Boolean = this == null || !isAdded || dialog?.isShowing == false

/**
 * Shows the dialog tagged with its class name.
 */
fun DialogFragment.show(manager: FragmentManager) = show(manager, this::class.java.simpleName)

/**
 * A Runnable whose body can use the Runnable itself as this, e.g. to post itself again.
 */
inline fun runnable(crossinline body: Runnable.() -> Unit): Runnable = object : Runnable {
    override fun run() {
        body()
    }
}
