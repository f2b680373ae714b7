package com.app.messia

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start with Robolectric as the host (README, "Start"): launches the launcher activity and
 * follows the screens the app opens by itself, printing each one. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        var activity = Host.launch()
        while (true) {
            println("Screen: ${activity.javaClass.simpleName}  ${Host.visibleTexts(activity)}")
            Host.idle(2000)
            activity = Host.next() ?: break
        }
    }
}
