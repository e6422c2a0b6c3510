/*
 * Hosts the navigation graph, starts billing, and declares three activity-owned objects in its
 * Koin scope so that code resolving from this scope gets these exact instances. MainRouter turns
 * Router calls into NavController operations and forwards playback requests to the MainFragment it
 * currently holds. It also launches outside intents for the store page, mail, sharing and web
 * pages. AudioServiceHolder binds to AudioService between onStart and onStop and forwards calls to
 * the binder. Listener registrations made before the binding arrives are queued, while other calls
 * made then return null and do nothing. onCreate must run before onStart, because audioService is
 * lateinit and is assigned there.
 */
package su.lanravio.sleepingsounds.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.exoplayer2.analytics.AnalyticsListener
import org.koin.android.ext.android.inject
import org.koin.androidx.scope.ScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.audio.AudioService
import su.lanravio.sleepingsounds.model.SongItem
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.support.Errors
import su.lanravio.sleepingsounds.support.Router
import su.lanravio.sleepingsounds.ui.composer.model.ComposerItem
import su.lanravio.sleepingsounds.ui.main.MainFragment

class MainActivity : ScopeActivity() {

    companion object {
        const val FEEDBACK_EMAIL = "support@feedback-mail.example"
    }

    /**
     * Assigned in onCreate, and read by the public setters and by the scope declaration.
     */
    private lateinit var router: MainRouter

    private lateinit var audioService: AudioServiceHolder

    private val billing: Billing by inject<Billing>()

    private val viewModel by viewModel<MainActivityViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The audioService assignment inside this apply block sets the activity's field, because
        // MainRouter has no member with that name.
        router = MainRouter(this).apply {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment)
            // Throws ClassCastException if the R.id.fragment container does not hold a
            // NavHostFragment.
            navController = (fragment as NavHostFragment).navController

            audioService = AudioServiceHolder()
        }

        // The callback reaches the view model, which the viewModel delegate creates lazily on
        // first access.
        billing.start {
            viewModel.onBillingConnected()
        }

        // expose activity-owned instances through the activity scope
        scope.declare(billing)
        // Declared under both MainRouter and the Router interface, so a lookup by either type
        // resolves to this same object.
        scope.declare(router, secondaryTypes = listOf(Router::class))
        scope.declare(audioService)
    }

    override fun onStart() {
        super.onStart()
        // Starting the service as well as binding it means it is not destroyed when onStop unbinds
        // the last client, so playback can continue.
        startService(Intent(this, AudioService::class.java))
        audioService.connect(this)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bind made in onStart, so the activity holds at most one binding.
        audioService.disconnect(this)
    }

    fun setNavController(navController: NavController) {
        router.navController = navController
    }

    /**
     * Passing null turns playSongs and pause into no-ops.
     */
    fun setPlayerNavigation(fragment: MainFragment?) {
        router.fragment = fragment
    }

    /**
     * After close() sets activity to null, methods that use ?. do nothing, while feedback and
     * shareApp throw NullPointerException through !!.
     */
    class MainRouter(private var activity: AppCompatActivity?) : Router {
        companion object {
            const val RESULT_KEY = "result"
        }

        lateinit var navController: NavController

        var fragment: MainFragment? = null

        override fun navigate(action: Int, args: Bundle?) {
            navController.navigate(action, args)
        }

        /**
         * With a destination, the stack pops down to that entry and keeps it (inclusive = false).
         */
        override fun back(destination: Int?) {
            if (destination == null)
                navController.popBackStack()
            else
                navController.popBackStack(destination, false)
        }

        /**
         * The result must be stored before back(), because after popping, previousBackStackEntry
         * points to a different entry.
         */
        override fun backWithResult(result: Bundle) {
            navController.previousBackStackEntry?.savedStateHandle?.set(RESULT_KEY, result)
            back()
        }

        /**
         * getBackStackEntry throws IllegalArgumentException when id is not on the back stack. The
         * result is not removed, so reading it again returns the same Bundle.
         */
        override fun getResult(id: Int): Bundle? {
            val backStackEntry = navController.getBackStackEntry(id)
            return if (backStackEntry.savedStateHandle.contains(RESULT_KEY)) {
                backStackEntry.savedStateHandle.get<Bundle>(RESULT_KEY)
            } else null
        }

        override fun playSongs(initTrack: Int, songs: List<SongItem>) {
            fragment?.showPlayPanel(initTrack, songs)
        }

        override fun pause() {
            fragment?.pausePlaying()
        }

        override fun rateUs() {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=${activity?.packageName}")
            // Restricts the intent to the Play Store app, so the page does not open in a browser.
            // A device without that app is reported through Errors instead of crashing.
            intent.setPackage("com.android.vending")

            try {
                // If activity is null, nothing is started and nothing is reported.
                activity?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Errors.generalException(e)
            }
        }

        override fun feedback() {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$FEEDBACK_EMAIL")
                putExtra(Intent.EXTRA_EMAIL, FEEDBACK_EMAIL)
                putExtra(Intent.EXTRA_SUBJECT, "SleepingSounds App")
            }

            // Wrapping the intent in a chooser lets the user pick a mail app, and the chooser
            // itself can always be resolved.
            activity!!.startActivity(Intent.createChooser(intent, "Send email"))
        }

        override fun shareApp() {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    "Try the best app for relaxing! https://play.google.com/store/apps/details?id=${activity?.packageName}"
                )
                type = "text/plain"
            }

            // A null title makes the system chooser use its default heading.
            val shareIntent = Intent.createChooser(sendIntent, null)
            activity!!.startActivity(shareIntent)
        }

        override fun openPolicies() {
            openWiki("https://legal-pages.example:8075/privacy-policy.html")
        }

        override fun openLicenses() {
            openWiki("https://legal-pages.example:8075/terms-conditions.html")
        }

        /**
         * Does nothing when activity is null. If no installed app can view the URL, the error is
         * reported rather than thrown.
         */
        override fun openWiki(url: String) {
            try {
                activity?.let { ctx ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)

                    ctx.startActivity(intent)
                }

            } catch (e: ActivityNotFoundException) {
                Errors.generalException(e)
            }
        }

        override fun share(text: String?) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.type = "text/plain"

            // A null text still starts the share chooser; it just has no EXTRA_TEXT content.
            activity?.startActivity(Intent.createChooser(intent, null))
        }

        fun close() {
            activity = null
        }
    }

    class AudioServiceHolder : ServiceConnection {
        /**
         * Set to true in onServiceConnected and set back to false only in onServiceDisconnected.
         */
        var connected: Boolean = false
        private var service: AudioService.AudioBinder? = null

        // In case where service didn't launched yet.
        private val listeners = mutableListOf<AnalyticsListener>()
        /**
         * Holds cancel listeners registered before a binder exists, the same way listeners does.
         */
        private val cancelListeners = mutableListOf<AudioService.CancelListener>()

        fun connect(activity: Activity) {
            Intent(activity, AudioService::class.java).apply {
                // BIND_AUTO_CREATE creates the service if it is not already running.
                activity.bindService(this, this@AudioServiceHolder, Context.BIND_AUTO_CREATE)
            }
        }

        fun disconnect(activity: Activity) {
            activity.unbindService(this)
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            connected = true

            // Throws ClassCastException if the bound binder is not an AudioBinder.
            this.service = binder as AudioService.AudioBinder

            // Queued listeners are handed over in the order they were registered. The queue is
            // then cleared, so a later reconnect does not add them twice.
            if (this.listeners.isNotEmpty()) {
                listeners.forEach { listener ->
                    this.service?.addListener(listener)
                }

                this.listeners.clear()
            }

            if (this.cancelListeners.isNotEmpty()) {
                cancelListeners.forEach { listener ->
                    this.service?.addCancelListener(listener)
                }

                this.cancelListeners.clear()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            connected = false

            this.service = null
        }

        /**
         * This and the other forwarding calls return null and perform nothing while no binder is
         * held.
         */
        fun circlePlay(item: ComposerItem) = this.service?.startCirclePlaying(item)

        fun circleStop(item: ComposerItem) = this.service?.stopCirclePlaying(item)

        fun circleStopAll() = this.service?.stopAllCirclePlaying()

        fun mainPlay(initTrack: Int, songs: List<SongItem>) =
            this.service?.mainPlay(initTrack, songs)

        /**
         * When no binder is held, the listener is queued and the function returns the list's add
         * result; otherwise it returns the service's result.
         */
        fun addListener(listener: AnalyticsListener) =
            this.service?.addListener(listener) ?: addPendingListener(listener)

        fun addCancelListener(listener: AudioService.CancelListener) =
            this.service?.addCancelListener(listener) ?: addPendingCancelListener(listener)

        /** Drops a listener whether it was handed to the service or still waits for the binding. */
        fun removeListener(listener: AnalyticsListener) {
            // Removes the listener from both places, so it works whichever path registered it.
            this.listeners.remove(listener)
            this.service?.removeListener(listener)
        }

        fun removeCancelListener(listener: AudioService.CancelListener) {
            this.cancelListeners.remove(listener)
            this.service?.removeCancelListener(listener)
        }

        fun mainStopAll() = this.service?.stopAllMain()

        fun resumeMain() = this.service?.resumeMain()

        fun pauseMain() = this.service?.pauseMain()

        /**
         * Returns null while the service is unbound.
         */
        fun getSeek(): Pair<Long, Long>? = this.service?.getSeek()

        fun seekTo(progress: Float) = this.service?.seekTo(progress)

        fun playNext() = this.service?.playNext()

        fun playPrev() = this.service?.playPrev()

        /**
         * Reports false while unbound, so callers can read it before the binding arrives.
         */
        fun hasNextTrack() = this.service?.hasNextTrack() ?: false

        fun hasPreviousTrack() = this.service?.hasPreviousTrack() ?: false

        fun getMainTrack() = this.service?.getMainTrack()

        /**
         * Used only when service is null, and flushed by onServiceConnected.
         */
        private fun addPendingListener(listener: AnalyticsListener) = this.listeners.add(listener)

        private fun addPendingCancelListener(listener: AudioService.CancelListener) =
            this.cancelListeners.add(listener)
    }
}
