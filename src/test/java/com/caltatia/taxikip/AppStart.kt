package com.caltatia.taxikip

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The README's start command, not a test (surefire's default patterns skip it; run it with
 * -Dtest=AppStart): starts the launcher activity under Robolectric with the server stand-in on a
 * loopback port and prints the texts the screen shows.
 */
class AppStart : AppTest() {

    @Test
    fun start() {
        val activity = startMain().get()
        idle()
        println("== ${activity.javaClass.simpleName} shows:")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace('\n', ' '))
        else -> emptyList()
    }
}
