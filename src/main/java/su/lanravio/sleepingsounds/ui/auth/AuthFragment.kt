/*
 * Sign-in screen that pairs a swipeable three-page tour with Google sign-in through Firebase. A
 * button click logs an Amplitude event and launches the Google sign-in intent. onActivityResult
 * takes the Google ID token from the result and exchanges it for a Firebase credential. After
 * Firebase sign-in succeeds, a fresh Firebase ID token is fetched, stored in TokenHolder and
 * passed with the user's profile to TourViewModel.userAuthorized. The fragment watches the view
 * model's authorized value and leaves the screen once it becomes true. onCreate must run before
 * any click or result, because it sets the lateinit client and auth fields.
 */
package su.lanravio.sleepingsounds.ui.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.amplitude.api.Amplitude
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.GoogleAuthProvider
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.support.Errors
import su.lanravio.sleepingsounds.support.TokenHolder
import su.lanravio.sleepingsounds.ui.tour.TourFragment
import su.lanravio.sleepingsounds.ui.tour.TourPageFragment
import su.lanravio.sleepingsounds.ui.tour.TourViewModel

class AuthFragment : BaseFragment(R.layout.fragment_auth) {

    private lateinit var signInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    private val viewModel by viewModel<TourViewModel>()

    companion object {
        // getItemCount returns this rather than pages.size, so it must stay equal to the number of
        // entries in pages; a larger value would make createFragment index past the list.
        const val NUM_PAGES = 3

        const val GOOGLE_SIGN_IN = 122
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestIdToken makes the returned account carry the ID token that onActivityResult reads
        // with !! and passes to handleGoogleToken.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        signInClient = GoogleSignIn.getClient(requireActivity(), gso)
        auth = FirebaseAuth.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = requireView().findViewById<ViewPager2>(R.id.pager)
        pager.adapter = TourPagerAdapter(childFragmentManager, lifecycle)
        val tabs = requireView().findViewById<TabLayout>(R.id.tabLayout)
        // The empty configuration callback gives the tabs no text, so they serve only as page
        // indicators; true keeps them in step with adapter changes.
        TabLayoutMediator(tabs, pager, true) { _, _ -> }.attach()
        requireView().findViewById<MaterialButton>(R.id.googleButton).setOnClickListener {
            // Logged before the picker opens, so every click is counted whatever the outcome.
            Amplitude.getInstance().logEvent(UserEvents.AUTH_FROM_FAVORITE_PANEL_CLICKED.name)
            startActivityForResult(signInClient.signInIntent, GOOGLE_SIGN_IN)
        }
        viewModel.authorized.observe(viewLifecycleOwner) { isAuthorized ->
            if (isAuthorized) {
                // Fires only when the value is true, which closes this screen by going back.
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked; a cancelled or failed sign-in shows up as an
        // unsuccessful task and is only logged.
        if (requestCode == GOOGLE_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (task.isSuccessful) {
                val idToken = task.result!!.idToken!!
                handleGoogleToken(idToken)
            } else {
                Log.d("Dad", "onActivityResult error: $task")
            }
        }
    }

    private fun handleGoogleToken(idToken: String) {
        // The null second argument is the access token, which this exchange does not need.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(idToken, null)
        // Passing the activity scopes the listener to it, so the listener is dropped when the
        // activity stops.
        auth.signInWithCredential(credential).addOnCompleteListener(requireActivity()) {
            handleSignIn(it)
        }
    }

    private fun handleSignIn(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user = auth.currentUser
            if (user != null) {
                // true forces a newly issued token instead of a cached one.
                user.getIdToken(true)?.addOnCompleteListener { handleToken(user, it) }
            }
        } else if (task.exception !is FirebaseAuthUserCollisionException) {
            Errors.generalException(task.exception)
        }
    }

    private fun handleToken(user: FirebaseUser, task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val token = task.result?.token!!
            // The token is stored before the view model is told about the sign-in.
            TokenHolder.keep(token)
            viewModel.userAuthorized(token, user.uid, user.displayName, user.email, user.photoUrl)
        } else {
            Errors.generalException(task.exception)
        }
    }

    /**
     * Uses the child fragment manager and this fragment's lifecycle, so the page fragments live
     * and die with this screen.
     */
    private class TourPagerAdapter(manager: FragmentManager, lifecycle: Lifecycle,) :
            FragmentStateAdapter(manager, lifecycle) {

        /**
         * All three pages use the small layout flag; only the image and text resources differ.
         */
        val pages = arrayListOf(
                TourFragment.Page(
                    image = R.drawable.ic_relax_step_1,
                    title = R.string.tour_page_title_1,
                    text = R.string.tour_page_text_1,
                    small = true
                ),
                TourFragment.Page(
                    image = R.drawable.ic_relax_step_2,
                    title = R.string.tour_page_title_2,
                    text = R.string.tour_page_text_2,
                    small = true
                ),
                TourFragment.Page(
                    image = R.drawable.ic_relax_step_3,
                    title = R.string.tour_page_title_3,
                    text = R.string.tour_page_text_3,
                    small = true
                )
        )

        override fun getItemCount(): Int = NUM_PAGES
        override fun createFragment(position: Int): Fragment {
            return TourPageFragment().apply {
                // TourPageFragment must read the same "page data" key. For example, position 1
                // passes the second Page, the one with ic_relax_step_2.
                arguments = bundleOf(
                    "page data" to pages[position]
                )
            }
        }
    }

}
