/*
 * Runs the profile screen: taps on menu rows go to ProfileViewModel, and its user and subscription
 * LiveData redraw the account block. Google sign-in is a chain. The button launches the Google
 * activity, and onActivityResult takes the account's ID token. handleGoogleToken turns that token
 * into a Firebase credential, handleSignIn then asks Firebase for a fresh ID token, and
 * handleToken stores it and passes the user to the view model. Logout waits for the dialog's
 * onLogoutAccepted and then signs out of Google and Firebase. signInClient and auth are set in
 * onCreate, so they exist before any click handler or result can use them.
 */
package su.lanravio.sleepingsounds.ui.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.api.Amplitude
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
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
import su.lanravio.sleepingsounds.ui.dialog.LogoutDialogFragment
import su.lanravio.sleepingsounds.ui.tour.PaywallDialogFragment

/**
 * Both dialog callback interfaces are implemented, but only logout has work to do.
 */
class ProfileFragment : BaseFragment(R.layout.fragment_profile), LogoutDialogFragment.OnLogoutCallback,
    PaywallDialogFragment.onPaywallResult {

    /**
     * Set in onCreate; used for account deletion and for the credential sign-in.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Serves both the sign-in intent and signOut, so logout ends the same Google session that
     * sign-in opened.
     */
    private lateinit var signInClient: GoogleSignInClient

    private val viewModel by viewModel<ProfileViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestIdToken makes the returned Google account carry an ID token for
        // FIREBASE_CLIENT_ID, which onActivityResult unwraps with !!. requestEmail makes the
        // account carry the email address.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(FIREBASE_CLIENT_ID)
            .requestEmail()
            .build()
        signInClient = GoogleSignIn.getClient(requireActivity(), options)
        auth = FirebaseAuth.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.policy).setOnClickListener { viewModel.onPolicyClicked() }
        requireView().findViewById<LinearLayout>(R.id.license).setOnClickListener { viewModel.onLicenseClicked() }
        requireView().findViewById<LinearLayout>(R.id.favorites).setOnClickListener { viewModel.onFavoritesClicked() }
        requireView().findViewById<LinearLayout>(R.id.rateUs).setOnClickListener { viewModel.onRateUsClicked() }
        requireView().findViewById<LinearLayout>(R.id.feedback).setOnClickListener { viewModel.onFeedbackClicked() }
        requireView().findViewById<LinearLayout>(R.id.share).setOnClickListener { viewModel.onShareClicked() }
        requireView().findViewById<LinearLayout>(R.id.admin).setOnClickListener { viewModel.onAdminClicked() }
        requireView().findViewById<LinearLayout>(R.id.subscribe).setOnClickListener { viewModel.onSubscribeClicked() }
        // The Amplitude event is logged under the enum constant's name before launch. The result
        // comes back to onActivityResult tagged with GOOGLE_SIGN_IN.
        requireView().findViewById<MaterialButton>(R.id.googleButton).setOnClickListener {
            Amplitude.getInstance().logEvent(UserEvents.AUTH_FROM_PROFILE_CLICKED.name)
            startActivityForResult(signInClient.signInIntent, GOOGLE_SIGN_IN)
        }
        requireView().findViewById<MaterialButton>(R.id.logoutButton).setOnClickListener {
            // Nothing is signed out here; logout starts only when onLogoutAccepted is called.
            LogoutDialogFragment().show(childFragmentManager, null)
        }
        requireView().findViewById<MaterialButton>(R.id.deleteButton).setOnClickListener {
            // The button is shown only while the observed user is non-null, and the view model
            // hears of the deletion only when it succeeds; a failure goes to Errors. The listener
            // is tied to the activity, so it is dropped when the activity stops.
            auth.currentUser!!.delete().addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    viewModel.onUserDeleted()
                } else {
                    Errors.generalException(task.exception)
                }
            }
        }
        // true hides the subscribe row and its separator; false shows them.
        viewModel.subscription.observe(viewLifecycleOwner) {
            requireView().findViewById<LinearLayout>(R.id.subscribe).visibility = if (it) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.subscribeSeparator).visibility = if (it) View.GONE else View.VISIBLE
        }
        // Both branches set every widget of the auth block, so nothing from a previous user stays
        // visible. A user shows photo, name, email, logout, delete and favorites, while null
        // restores the placeholder image and texts and leaves only the Google button.
        viewModel.user.observe(viewLifecycleOwner) {
            if (it != null) {
                Glide.with(requireView().findViewById<ImageView>(R.id.image)).load(it.photoUrl)
                    .into(requireView().findViewById<ImageView>(R.id.image))
                requireView().findViewById<TextView>(R.id.authTitle).text = it.displayName
                requireView().findViewById<TextView>(R.id.authText).setText(R.string.auth_text_login_with)
                requireView().findViewById<TextView>(R.id.authEmail).text = it.email
                requireView().findViewById<TextView>(R.id.authEmail).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.logoutButton).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.deleteButton).visibility = View.VISIBLE
                // INVISIBLE, unlike the GONE used for the other widgets, keeps the button's space
                // in the layout.
                requireView().findViewById<MaterialButton>(R.id.googleButton).visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.favorites).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.favoriteSeparator).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_login_as_user)
                requireView().findViewById<TextView>(R.id.authTitle).setText(R.string.profile_auth_title)
                requireView().findViewById<TextView>(R.id.authText).setText(R.string.profile_auth_subtitle)
                requireView().findViewById<TextView>(R.id.authEmail).text = ""
                requireView().findViewById<TextView>(R.id.authEmail).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.logoutButton).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.deleteButton).visibility = View.GONE
                requireView().findViewById<MaterialButton>(R.id.googleButton).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.favorites).visibility = View.GONE
                requireView().findViewById<View>(R.id.favoriteSeparator).visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are left to super alone.
        if (requestCode == GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // The !! on idToken relies on the options built in onCreate, which request an ID
            // token.
            if (task.isSuccessful) {
                handleGoogleToken(task.result!!.idToken!!)
            } else {
                // A failed or cancelled Google sign-in is only logged under the tag "Dad". The
                // view model is not told, so the screen keeps its signed-out state.
                Log.d("Dad", "onActivityResult error: " + task.exception.toString())
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onLogoutAccepted() {
        startLogOut()
    }

    override fun onPaywallClosed() {
        // do nothing
    }

    private fun startLogOut() {
        // Firebase sign-out and onUserSignOut run inside the completion listener whatever the
        // task's outcome. So a failed Google sign-out still clears the Firebase session and the
        // screen.
        signInClient.signOut().addOnCompleteListener {
            FirebaseAuth.getInstance().signOut()
            viewModel.onUserSignOut()
        }
    }

    private fun handleGoogleToken(idToken: String) {
        // The null second argument builds the credential from the ID token alone, without an
        // access token.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task -> handleSignIn(task) }
    }

    private fun handleSignIn(task: Task<AuthResult>) {
        // On failure, a FirebaseAuthUserCollisionException is dropped silently and every other
        // error goes to Errors.
        if (task.isSuccessful) {
            val user = auth.currentUser
            // getIdToken(true) forces a refresh from the server instead of using a cached token.
            // If currentUser is null, the safe calls skip everything and the view model hears
            // nothing.
            user?.getIdToken(true)?.addOnCompleteListener { handleToken(user, it) }
        } else {
            if (task.exception !is FirebaseAuthUserCollisionException) {
                Errors.generalException(task.exception)
            }
        }
    }

    private fun handleToken(user: FirebaseUser, task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            val idToken = task.result?.token
            // The token is stored in TokenHolder before userAuthorized runs, so it is already in
            // place when the view model gets the user.
            TokenHolder.keep(idToken!!)
            viewModel.userAuthorized(
                idToken,
                user.uid,
                user.displayName,
                user.email,
                user.photoUrl
            )
        } else {
            Errors.generalException(task.exception)
        }
    }

    companion object {

        /**
         * This is the web client ID that requestIdToken names as the audience of the Google ID
         * token, which Firebase then accepts as a credential.
         */
        const val FIREBASE_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

        /**
         * Request code that links the startActivityForResult call to the matching branch in
         * onActivityResult.
         */
        const val GOOGLE_SIGN_IN = 123
    }
}
