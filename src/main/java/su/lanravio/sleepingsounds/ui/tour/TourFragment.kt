/*
 * Runs an onboarding tour as a paged ViewPager2 with a tab indicator, with page changes driven by
 * TourViewModel, and offers Google sign-in through Firebase Auth. The view model's pagerCallback
 * gets the swipes, and its currentPage value moves the pager back. Sign-in is a chain of steps:
 * the button launches the Google intent, onActivityResult pulls out the Google ID token,
 * handleGoogleToken exchanges it for a Firebase credential, handleSignIn asks for a fresh Firebase
 * token, and handleToken stores it and reports the user to the view model. When the view model's
 * authorized value becomes true, the tour is skipped.
 */
package su.lanravio.sleepingsounds.ui.tour

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.amplitude.api.Amplitude
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.GoogleAuthProvider
import java.io.Serializable
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.support.Errors
import su.lanravio.sleepingsounds.support.TokenHolder

class TourFragment : BaseFragment(R.layout.fragment_tour), PaywallDialogFragment.onPaywallResult {

    /**
     * Holds the resource ids for one page. It is Serializable so it can travel in a fragment
     * arguments Bundle, and small makes TourPageFragment shrink the image.
     */
    data class Page(
        val image: Int,
        val title: Int,
        val text: Int,
        val small: Boolean = false,
    ) : Serializable

    companion object {
        /**
         * The adapter's item count. createFragment indexes pages by position, so this must not
         * exceed pages.size, which is currently 3.
         */
        const val NUM_PAGES = 3
        /**
         * The request code that onActivityResult matches to recognise the Google sign-in result.
         */
        const val GOOGLE_SIGN_IN = 121
    }

    private val viewModel by viewModel<TourViewModel>()

    private lateinit var signInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before any view exists, so the sign-in button and the result handlers
        // can rely on signInClient and auth. requestIdToken makes the returned account carry the
        // ID token that onActivityResult reads.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        signInClient = GoogleSignIn.getClient(requireActivity(), gso)
        auth = FirebaseAuth.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pager = requireView().findViewById<ViewPager2>(R.id.pager)

        pager.adapter = TourPagerAdapter(childFragmentManager, lifecycle)

        requireView().findViewById<MaterialButton>(R.id.next).setOnClickListener {
            viewModel.onNextClicked()
        }
        // The view model's callback receives page swipes, and onDestroyView unregisters it.
        requireView().findViewById<ViewPager2>(R.id.pager)
            .registerOnPageChangeCallback(viewModel.pagerCallback)

        // autoRefresh is true and the tab configuration is empty, so the tabs only mark the pages
        // and show no text.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById<ViewPager2>(R.id.pager),
            true
        ) { _, _ ->
        }.attach()

        requireView().findViewById<Button>(R.id.googleButton).setOnClickListener {
            startActivityForResult(signInClient.signInIntent, GOOGLE_SIGN_IN)

            Amplitude.getInstance().logEvent(UserEvents.AUTH_FROM_TOUR_CLICKED.name)
        }

        viewModel.authorized.observe(viewLifecycleOwner) {
            // A completed sign-in ends the tour the same way the skip button does.
            if (it) {
                viewModel.onSkipClicked()
            }
        }

        // Subscription state is observed, but the tour does not react to it
        viewModel.hasSubscription.observe(viewLifecycleOwner) {
        }

        viewModel.currentPage.observe(viewLifecycleOwner) {
            // Indexes 0 to 2 move the pager to that page. An index equal to pages.size, which is
            // 3, is one past the last page and is not applied.
            if (it == null || it != TourPagerAdapter.pages.size) {
                requireView().findViewById<ViewPager2>(R.id.pager).currentItem = it
            }
        }
    }

    private fun showPaywall() {
        PaywallDialogFragment().show(childFragmentManager, null)
    }

    private class TourPagerAdapter(manager: FragmentManager, lifecycle: Lifecycle) :
        FragmentStateAdapter(manager, lifecycle) {
        companion object {
            val pages = arrayListOf(
                Page(
                    R.drawable.ic_relax_step_1,
                    R.string.tour_page_title_1,
                    R.string.tour_page_text_1,
                ),
                Page(
                    R.drawable.ic_relax_step_2,
                    R.string.tour_page_title_2,
                    R.string.tour_page_text_2,
                ),
                Page(
                    R.drawable.ic_relax_step_3,
                    R.string.tour_page_title_3,
                    R.string.tour_page_text_3,
                )
            )
        }

        override fun getItemCount() = TourFragment.NUM_PAGES

        /**
         * Each page fragment gets its Page through PAGE_ARG rather than a constructor, so the
         * state adapter can recreate it from its arguments.
         */
        override fun createFragment(position: Int): Fragment {
            return TourPageFragment().apply {
                arguments = bundleOf(
                    TourPageFragment.PAGE_ARG to pages[position]
                )
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The router is handed to the view model once the host activity exists.
        injectRouter(viewModel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // The task built from the result intent is already complete, so isSuccessful can be
            // checked at once. A failure is only logged.
            if (task.isSuccessful) {
                val account = task.result!!
                handleGoogleToken(account.idToken!!)
            } else {
                Log.d("Dad", "onActivityResult error: ${task}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<ViewPager2>(R.id.pager)
            .unregisterOnPageChangeCallback(viewModel.pagerCallback)
    }

    private fun handleGoogleToken(token: String) {
        // Only the Google ID token is used here; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(token, null)
        // The listener is scoped to the activity, so it is dropped if the activity stops before
        // sign-in finishes.
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity(), this::handleSignIn)
    }

    private fun handleSignIn(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user = auth.currentUser
            user
                ?.let {
                    // Passing true forces a fresh Firebase ID token instead of a cached one.
                    it.getIdToken(true)?.addOnCompleteListener { task ->
                        handleToken(user, task)
                    }
                }
        } else {
            val exception = task.exception
            // An account-collision failure is ignored; every other failure is reported.
            if (exception !is FirebaseAuthUserCollisionException) {
                Errors.generalException(exception)
            }
        }
    }

    private fun handleToken(user: FirebaseUser, task: Task<GetTokenResult>) {
        // On failure nothing is stored, the user is not marked authorized and the error goes to
        // Errors.
        if (task.isSuccessful) {
            val token = task.result?.token!!
            // The token is kept in TokenHolder before the view model receives it together with the
            // user's uid and profile fields.
            TokenHolder.keep(token)
            viewModel.userAuthorized(token, user.uid, user.displayName, user.email, user.photoUrl)
        } else {
            Errors.generalException(task.exception)
        }
    }

    /**
     * PaywallDialogFragment calls this through the onPaywallResult interface, and the event is
     * passed on to the view model.
     */
    override fun onPaywallClosed() {
        viewModel.onPaywallClosed()
    }
}
