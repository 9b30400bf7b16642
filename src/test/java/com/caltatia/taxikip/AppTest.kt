package com.caltatia.taxikip

import android.app.Activity
import android.os.Looper
import com.caltatia.taxikip.ui.main.taxi.MainTaxiActivity
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer

/**
 * Base of the app's tests: each test gets its own server stand-in on a loopback port, the app's
 * base-URL setting pointed at it, and a fresh Application (which starts Koin; stopped afterwards).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startServer() {
        server = StubServer()
        AppParams.baseUrl = server.start()
    }

    @After
    fun stopServer() {
        stopKoin()
        server.stop()
    }

    /** Starts the launcher activity as the system would and waits until it has settled. */
    fun startMain(): ActivityController<MainTaxiActivity> =
        Robolectric.buildActivity(MainTaxiActivity::class.java).setup().also { idle() }

    /**
     * Runs the main looper (advancing its clock by 100 ms a step, so delayed posts run too) until
     * [condition] holds; network answers arrive on background threads meanwhile.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Lets pending network answers arrive and the main looper run them (about half a second). */
    fun idle() {
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** The activity the app started last from [activity], or null. */
    fun startedActivity(activity: Activity) = shadowOf(activity).nextStartedActivity
}
