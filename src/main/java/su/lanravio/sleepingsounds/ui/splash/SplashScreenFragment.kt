/*
 * Shows the splash screen by fading in four views one after another, then asks the view model to
 * choose the next screen after a fixed delay. One main-thread Handler runs both the fade-ins and
 * the redirect. The redirect is scheduled again in onStart and cancelled in onStop, so it only
 * fires while the fragment is started. Pressing back cancels the pending redirect and passes the
 * press on to the activity.
 */
package su.lanravio.sleepingsounds.ui.splash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R

class SplashScreenFragment : BaseFragment(R.layout.fragment_splash) {

    companion object {
        /**
         * Milliseconds from each onStart to the redirect.
         */
        const val DELAY = 1200L
    }

    private val viewModel: SplashViewModel by viewModel()

    private val handler = Handler(Looper.getMainLooper())
    private val redirect = Runnable { viewModel.redirect() }
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handler.removeCallbacks(redirect)
            // The callback removes itself first, so the activity's onBackPressed call does not
            // come back into this same handler.
            remove()
            requireActivity().onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fades start 50 ms apart, from 100 to 250 ms, and each lasts 300 ms, so the last one
        // ends at 550 ms, well before DELAY.
        handler.postDelayed({
            this.view!!.findViewById<ImageView>(R.id.image)
                .animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }, 100L)
        handler.postDelayed({
            this.view!!.findViewById<TextView>(R.id.text)
                .animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }, 150L)
        handler.postDelayed({
            this.view!!.findViewById<TextView>(R.id.created)
                .animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }, 200L)
        handler.postDelayed({
            this.view!!.findViewById<TextView>(R.id.neko)
                .animate()
                .alpha(1f)
                .setDuration(300)
                .start()
        }, 250L)
        // The observer does nothing; it only keeps the user LiveData active
        viewModel.user.observe(viewLifecycleOwner) {
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onStart() {
        super.onStart()
        // Removing the old redirect first leaves only one pending redirect when onStart runs
        // again.
        handler.removeCallbacks(redirect)
        handler.postDelayed(redirect, DELAY)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(redirect)
    }
}
