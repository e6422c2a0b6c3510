/*
 * At process start, sets up the preference and file helpers, the Koin container, Firebase and
 * Amplitude, then registers an injected helper for every activity's lifecycle callbacks.
 */
package su.lanravio.sleepingsounds.ui

import android.app.Application
import com.amplitude.api.Amplitude
import com.google.firebase.FirebaseApp
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import su.lanravio.sleepingsounds.di.mainModule
import su.lanravio.sleepingsounds.metrics.LifeTimeHelper
import su.lanravio.sleepingsounds.support.Files
import su.lanravio.sleepingsounds.support.Preferences

class SoundsApplication : Application() {
    /**
     * The delegate resolves lazily on first access. That access happens in onCreate only after
     * startKoin, so the container exists by then.
     */
    private val lifeTimeHelper: LifeTimeHelper by inject()

    override fun onCreate() {
        super.onCreate()
        Preferences.init(this)
        Files.init(this)
        startKoin {
            androidContext(this@SoundsApplication)
            modules(mainModule)
        }
        FirebaseApp.initializeApp(this)
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this)
        registerActivityLifecycleCallbacks(lifeTimeHelper)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Unregisters the same helper instance registered in onCreate.
        unregisterActivityLifecycleCallbacks(lifeTimeHelper)
    }
}
