package su.lanravio.sleepingsounds

import android.app.Application
import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import su.lanravio.sleepingsounds.audio.AudioService
import su.lanravio.sleepingsounds.backend.BackendServer
import su.lanravio.sleepingsounds.net.ServiceProvider
import su.lanravio.sleepingsounds.support.Preferences
import su.lanravio.sleepingsounds.support.TokenHolder
import su.lanravio.sleepingsounds.ui.MainActivity
import java.time.Duration

/**
 * Starts the app as its manifest joins it (SoundsApplication, then MainActivity) against a fresh
 * backend replacement, and drives the main looper the way a running phone would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var backend: BackendServer
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var audioService: AudioService
    protected val activity: MainActivity get() = controller.get()
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendServer.start(0)
        System.setProperty(ServiceProvider.BACKEND_URL_PROPERTY, backend.baseUrl())
        // Process-wide singletons outlive a test's application here, unlike on a phone.
        val prefs = Preferences::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
        (prefs.get(null) as Lazy<*>).let { if (it.isInitialized()) (it.value as SharedPreferences).edit().clear().commit() }
        TokenHolder::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
        TokenHolder::class.java.getDeclaredField("expiresAt").apply { isAccessible = true }.set(null, 0L)
    }

    @After
    fun stopApp() {
        FirebaseAuth.getInstance().signOut()
        if (::controller.isInitialized) controller.pause().stop().destroy()
        backend.stop()
        if (GlobalContext.getOrNull() != null) stopKoin()
    }

    /**
     * Launches MainActivity; Robolectric binds no service by itself, so AudioService is created
     * and handed to the activity's bindService as the system would.
     */
    protected fun launch(firstLaunch: Boolean = false, toMain: Boolean = true): MainActivity {
        if (!firstLaunch) Preferences.setFirstLaunch()
        audioService = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioService::class.java), audioService.onBind(null)
        )
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (toMain) waitFor { activity.findViewById<View>(R.id.bottomNavigation) != null }
        return activity
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 15 s. */
    protected fun waitFor(message: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $message")
    }

    protected fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** The view model of the first shown fragment of that class, as the fragment holds it. */
    protected fun <T : ViewModel> viewModel(fragment: Class<out Fragment>, type: Class<T>): T {
        fun find(fm: FragmentManager): Fragment? =
            fm.fragments.firstNotNullOfOrNull { if (fragment.isInstance(it)) it else find(it.childFragmentManager) }
        return ViewModelProvider(find(activity.supportFragmentManager)!!).get(type)
    }

    protected fun text(id: Int): String = view<TextView>(id).text.toString()
}
