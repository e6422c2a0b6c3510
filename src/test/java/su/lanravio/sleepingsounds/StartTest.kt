/*
 * Checks start-up three ways: a first launch shows the splash and then the tour without the bottom
 * navigation, a later launch lands on visible categories, and one start and stop record exactly
 * the started and stopped analytics events.
 */
package su.lanravio.sleepingsounds

import android.view.View
import com.amplitude.api.Amplitude
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import su.lanravio.sleepingsounds.metrics.UserEvents

class StartTest : AppTest() {

    @Test
    fun firstLaunchShowsSplashThenTour() {
        launch(firstLaunch = true, toMain = false)
        assertNotNull("splash", activity.findViewById<View>(R.id.neko))
        waitFor("tour") { activity.findViewById<View>(R.id.pager) != null }
        assertNull(activity.findViewById<View>(R.id.bottomNavigation))
    }

    @Test
    fun laterLaunchGoesToSleepTab() {
        launch()
        assertEquals(View.VISIBLE, view<View>(R.id.categories).visibility)
    }

    @Test
    fun activityEventsReachAnalytics() {
        // Events recorded before this launch are dropped by count, so only this test's events are
        // compared, and the pause must add none for the list to match.
        val before = Amplitude.getInstance().recordedEvents.size
        launch()
        controller.pause().stop()
        val names = Amplitude.getInstance().recordedEvents.drop(before).map { it.name }
        assertEquals(listOf(UserEvents.ACTIVITY_STARTED.name, UserEvents.ACTIVITY_STOPPED.name), names)
        controller.start().resume()
    }
}
