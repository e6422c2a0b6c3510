package su.lanravio.sleepingsounds

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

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
}
