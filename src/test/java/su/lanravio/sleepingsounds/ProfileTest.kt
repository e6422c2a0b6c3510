/*
 * Drives the app under Robolectric through Google sign-in from the tour, the profile tab and the
 * pack screen. It then checks the profile rows, logout, account deletion and favorites against the
 * views, the Room tables and a local backend. Each test starts with launch, answers the account
 * picker through answerGoogle, and polls with waitFor until the UI or data settles. Database reads
 * and writes go through db, which runs on the IO dispatcher against the Koin-provided
 * SoundsDatabase. favoritesCall talks to the backend directly with the signed-in user's token, so
 * it needs a user first and shows what the server holds rather than what the app shows.
 */
package su.lanravio.sleepingsounds

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.model.Favorite
import su.lanravio.sleepingsounds.model.PackItem
import su.lanravio.sleepingsounds.repository.FavoriteRepository
import java.net.HttpURLConnection
import java.net.URL

/** Sign-in (tour, profile, pack screen), the profile tab and favorites (jobs 2, 8 and 9). */
class ProfileTest : AppTest() {

    /**
     * A first launch opens the tour rather than the main screen. Signing in there must move on to
     * the bottom navigation and store the account, which the profile tab then reads back.
     */
    @Test
    fun tourGoogleSignInStoresUserAndEndsTour() {
        launch(firstLaunch = true, toMain = false)
        waitFor("tour") { activity.findViewById<View>(R.id.pager) != null }
        view<View>(R.id.googleButton).performClick()
        answerGoogle()
        waitFor("main") { activity.findViewById<View>(R.id.bottomNavigation) != null }
        openProfile()
        waitFor("stored user") { text(R.id.authTitle) == "Ann" }
        assertEquals("a@b.c", text(R.id.authEmail))
    }

    @Test
    fun profileSignsInAndLogsOutAfterAsking() {
        launch()
        openProfile()
        // Signed out, the profile shows the sign-in prompt and button and hides the favorites row.
        assertEquals("Sign in", text(R.id.authTitle))
        assertEquals("Sign in to keep your favorites on every device.", text(R.id.authText))
        assertEquals(View.VISIBLE, view<View>(R.id.googleButton).visibility)
        assertEquals(View.GONE, view<View>(R.id.favorites).visibility)

        view<View>(R.id.googleButton).performClick()
        // The photo URL points at the test backend, so the loaded image can be compared with the
        // same file fetched directly.
        val photo = backend.baseUrl() + "files/images/ann.png"
        answerGoogle(photo)
        waitFor("signed in") { view<View>(R.id.logoutButton).visibility == View.VISIBLE }
        assertEquals("Ann", text(R.id.authTitle))
        assertEquals("a@b.c", text(R.id.authEmail))
        assertEquals(View.VISIBLE, view<View>(R.id.deleteButton).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.favorites).visibility)
        // Only the middle pixel is compared, so the check holds whatever size the image ends up
        // at, as long as the centre colour matches.
        val expected = centre(URL(photo).openStream().use { BitmapFactory.decodeStream(it) })
        waitFor("photo") { (view<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap?.let(::centre) == expected }

        // A favorite row is planted first so that logging out can be seen to empty the favorite
        // table.
        db { favoriteDao().insert(Favorite(packId = 2)) }
        // Answering the confirmation with the negative button keeps the user signed in, both in
        // the UI and in FirebaseAuth.
        logoutDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, view<View>(R.id.logoutButton).visibility)
        assertNotNull(FirebaseAuth.getInstance().currentUser)

        logoutDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("signed out") { view<View>(R.id.googleButton).visibility == View.VISIBLE }
        assertEquals("Sign in", text(R.id.authTitle))
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The stored user row is gone as soon as the sign-in button shows, while favorite rows are
        // cleared later, hence the wait.
        assertEquals(0, count("user"))
        waitFor("favorites cleared") { count("favorite") == 0 }
    }

    @Test
    fun deleteAccountClearsUserAndFavorites() {
        launch()
        signInOnProfile()
        db { favoriteDao().insert(Favorite(packId = 2)) }
        // Delete is tapped without a dialog being answered, and it must sign out and empty both
        // tables the same way logout does.
        view<View>(R.id.deleteButton).performClick()
        waitFor("signed out") { view<View>(R.id.googleButton).visibility == View.VISIBLE }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(0, count("user"))
        waitFor("favorites cleared") { count("favorite") == 0 }
    }

    @Test
    fun profileRowsOpenTheirScreensAndPages() {
        launch()
        signInOnProfile()
        // Row taps start their intents on this activity, and nextStartedActivity reads them off
        // the shadow one at a time.
        val shadow = shadowOf(activity)
        view<View>(R.id.policy).performClick()
        assertEquals("https://legal-pages.example:8075/privacy-policy.html", shadow.nextStartedActivity.dataString)
        view<View>(R.id.license).performClick()
        assertEquals("https://legal-pages.example:8075/terms-conditions.html", shadow.nextStartedActivity.dataString)
        // Rate us targets the store app's package with the store's details URL for this app's
        // package name.
        view<View>(R.id.rateUs).performClick()
        val store = shadow.nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", store.dataString)
        // With activity checking on, starting an intent that no activity resolves throws, so this
        // second tap passes only if the app handles the store app being absent.
        shadowOf(app).checkActivities(true) // a device without the store app
        view<View>(R.id.rateUs).performClick()
        shadowOf(app).checkActivities(false)
        // Drops whatever the second rate tap started, so the next read is the feedback intent.
        shadow.clearNextStartedActivities()
        view<View>(R.id.feedback).performClick()
        assertEquals(Intent.ACTION_SENDTO, chosen(shadow.nextStartedActivity).action)
        view<View>(R.id.share).performClick()
        assertEquals(Intent.ACTION_SEND, chosen(shadow.nextStartedActivity).action)

        // The favorites row opens the packs screen, and back must return to the profile, where the
        // subscribe row is found again.
        view<View>(R.id.favorites).performClick()
        waitFor("favorites") { activity.findViewById<View>(R.id.packsFragment) != null }
        activity.onBackPressed()
        waitFor("profile") { activity.findViewById<View>(R.id.subscribe) != null }
        view<View>(R.id.subscribe).performClick()
        waitFor("weekly offer") { activity.findViewById<View>(R.id.subscribeWeek) != null }
        // The offer screen learns where it was opened from through the source argument on its
        // back-stack entry.
        val offer = Navigation.findNavController(activity, R.id.fragmentContainer).currentBackStackEntry!!
        assertEquals("in_profile", offer.arguments!!.getString("source"))
    }

    @Test
    fun packFavoriteButtonSignsInThenTogglesOnBackend() {
        // Local pack uids are one above server ids here, so the backend's list shows whether the
        // app sends server ids.
        launchWithLocalIdsOffServerIds()
        openPack(0)
        // Tapping favorite while signed out expands the auth bottom sheet instead of favoriting.
        view<View>(R.id.favorite).performClick()
        val panel = BottomSheetBehavior.from(view<View>(R.id.bottomSheetPanel))
        waitFor("auth panel") { panel.state == BottomSheetBehavior.STATE_EXPANDED }
        // The signed-out listener is kept so the wait below can detect, by identity, when a
        // different listener is set.
        val signedOutTap = shadowOf(view<View>(R.id.favorite)).onClickListener
        view<View>(R.id.googleButton).performClick()
        answerGoogle()
        waitFor("panel closed") { panel.state == BottomSheetBehavior.STATE_HIDDEN }
        assertNotNull(activity.findViewById<View>(R.id.listOfSongs))
        // The pack screen hears of the stored user a moment later and rebinds the button.
        waitFor("signed-in button") { shadowOf(view<View>(R.id.favorite)).onClickListener !== signedOutTap }

        // The opened pack is server pack 1 stored at uid 2. The backend then lists packId 1, which
        // shows the toggle sends the server id, and a second tap removes it again.
        view<View>(R.id.favorite).performClick()
        waitFor("unfavorite") { text(R.id.favorite) == "Unfavorite" }
        assertEquals(ContextCompat.getColor(app, R.color.favorite_color), view<MaterialButton>(R.id.favorite).currentTextColor)
        assertEquals("""[{"packId":1}]""", favoritesCall("GET"))
        view<View>(R.id.favorite).performClick()
        waitFor("favorite") { text(R.id.favorite) == "Favorite" }
        assertEquals("[]", favoritesCall("GET"))
    }

    @Test
    fun authPanelLeftOpenLetsBackGoOn() {
        launch()
        openPack(0)
        // The auth panel is left expanded while switching to the profile tab. Back must then leave
        // the profile rather than being held by the still-open panel.
        view<View>(R.id.favorite).performClick()
        waitFor("auth panel") { BottomSheetBehavior.from(view<View>(R.id.bottomSheetPanel)).state == BottomSheetBehavior.STATE_EXPANDED }
        openProfile()
        activity.onBackPressed()
        waitFor("back from profile") { activity.findViewById<View>(R.id.policy) == null }
    }

    @Test
    fun favoritesScreenSyncsListsAndOpensPacks() {
        launchWithLocalIdsOffServerIds()
        signInOnProfile()
        favoritesCall("POST", """{"packId":3}""") // kept on the backend from another device
        // Server pack 3 is stored at uid 4, so a single row that opens Gentle Rain shows the
        // server favorite was mapped back to the local pack.
        view<View>(R.id.favorites).performClick()
        waitFor("list") { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, view<RecyclerView>(R.id.list).adapter!!.itemCount)
        clickItem(0)
        waitFor("pack") { activity.findViewById<View>(R.id.listOfSongs) != null && text(R.id.name) == "Gentle Rain" }
        // Back on the pack returns to the favorites list, and back there returns to the profile.
        view<View>(R.id.back).performClick()
        waitFor("favorites") { activity.findViewById<View>(R.id.packsFragment) != null }
        view<View>(R.id.back).performClick()
        waitFor("profile") { activity.findViewById<View>(R.id.logoutButton) != null }
    }

    @Test
    fun favoritesSyncReplacesLocalRowsAndLookupIsByPackId() {
        launchWithLocalIdsOffServerIds()
        signInOnProfile()
        // The backend keeps three favorites. Locally, a stray row for uid 1 is added and the pack
        // with server id 6 is deleted, so the sync must both replace local rows and skip a pack it
        // can't map.
        for (serverId in listOf(2, 5, 6)) favoritesCall("POST", """{"packId":$serverId}""")
        db {
            favoriteDao().insert(Favorite(packId = 1))
            packsDao().delete(packsDao().getAll().first { it.serverId == 6L })
        }
        // The repository is taken from Koin and synced directly, not through the UI.
        val repository = GlobalContext.get().get<FavoriteRepository>()
        sync(repository)
        // Server packs 2 and 5 are stored as uids 3 and 6; server pack 6 is no longer stored, so it is left out.
        assertEquals(listOf(3L, 6L), db { query("SELECT id FROM favorite ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } } })
        // Row ids are now 2 and 3: pack 2 has none, pack 6 has one.
        assertNull(first(repository.loadByPackId(2)))
        assertEquals(6L, first(repository.loadByPackId(6))?.packId)
        // All removed on another device: the server's empty list clears the local rows.
        for (serverId in listOf(2, 5, 6)) favoritesCall("DELETE", path = "/$serverId")
        sync(repository)
        assertEquals(0, count("favorite"))
    }

    /**
     * Launches after an earlier sync left a pack the server no longer has at uid 1, so the sync
     * stores each server pack at a local uid one above its server id.
     */
    private fun launchWithLocalIdsOffServerIds() {
        // The database is opened outside Koin and closed before launch, so the app finds the stray
        // pack when it opens its own instance.
        runBlocking(Dispatchers.IO) {
            SoundsDatabase.getDatabase(app).apply {
                // Taking uid 1 with server id 99 is what shifts later uids: server pack 1 becomes
                // uid 2 and server pack 3 becomes uid 4.
                packsDao().insert(PackItem(serverId = 99, name = "Old", duration = 60, songsCount = 1, sleepingCount = 0, viewsCount = 0, favorite = false))
            }.close()
        }
        launch()
    }

    private fun openProfile() {
        // Taps the profile item in the bottom navigation and waits until the auth header is
        // inflated.
        view<View>(R.id.profileFragment).performClick()
        waitFor("profile") { activity.findViewById<View>(R.id.authTitle) != null }
    }

    /**
     * Leaves the profile signed in. Later steps rely on the logout button and on a FirebaseAuth
     * user existing for favoritesCall.
     */
    private fun signInOnProfile() {
        openProfile()
        view<View>(R.id.googleButton).performClick()
        answerGoogle()
        waitFor("signed in") { view<View>(R.id.logoutButton).visibility == View.VISIBLE }
    }

    /** Answers the account picker that the last Google button started. */
    private fun answerGoogle(photo: String? = null) {
        // Takes the last activity started for a result, which must be the sign-in intent, and
        // feeds back an OK result built from account extras. With the default, the photo URL extra
        // is null.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.action)
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "1234").putExtra(GoogleSignIn.EXTRA_EMAIL, "a@b.c")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ann").putExtra(GoogleSignIn.EXTRA_PHOTO_URL, photo)
        )
    }

    /**
     * Opens the logout confirmation, presses the given DialogInterface button and waits for the
     * dialog to close, so callers see the settled state.
     */
    private fun logoutDialogButton(which: Int) {
        view<View>(R.id.logoutButton).performClick()
        waitFor("logout dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        waitFor("dialog closed") { !ShadowDialog.getLatestDialog().isShowing }
    }

    private fun openPack(position: Int) {
        // Waits until the list has more rows than position, so the item exists in the adapter.
        waitFor("packs") { (activity.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount ?: 0) > position }
        clickItem(position)
        waitFor("pack") { activity.findViewById<View>(R.id.favorite) != null }
    }

    private fun clickItem(position: Int) {
        val list = view<RecyclerView>(R.id.list)
        // The holder may not be bound right after the adapter fills, so the click waits for it.
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Middle pixel of the bitmap: for a 4 by 6 bitmap, that is pixel (2, 3).
     */
    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    private fun chosen(chooser: Intent): Intent {
        // Feedback and share wrap their real intent in a chooser. This asserts the wrapper and
        // returns the inner intent, failing if the extra is absent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Syncs off the main looper, which stays free to hand the signed-in user's token over. */
    private fun sync(repository: FavoriteRepository) {
        // The sync runs on IO from GlobalScope. The deferred is never awaited; completion is found
        // by polling isCompleted.
        val done = GlobalScope.async(Dispatchers.IO) { repository.syncFavorites() }
        waitFor("sync") { done.isCompleted }
    }

    /**
     * Runs block on the IO dispatcher against the app's Koin database and returns its result,
     * blocking the test thread until it finishes.
     */
    private fun <T> db(block: SoundsDatabase.() -> T): T =
        runBlocking(Dispatchers.IO) { GlobalContext.get().get<SoundsDatabase>().block() }

    /**
     * Counts every row of the named table through a raw query. The name is pasted into the SQL, so
     * callers pass fixed table names.
     */
    private fun count(table: String): Int = db { query("SELECT * FROM $table", null).use { it.count } }

    /**
     * Collects each value the LiveData emits and returns the first once one arrives. A null
     * emission counts, so a lookup that finds nothing returns null instead of timing out.
     */
    private fun <T> first(data: LiveData<T>): T? {
        val seen = mutableListOf<T?>()
        data.observeForever { seen += it }
        waitFor("query") { seen.isNotEmpty() }
        return seen[0]
    }

    /** The backend's favorites call, signed with the signed-in user's token, as a client of the backend. */
    private fun favoritesCall(method: String, body: String? = null, path: String = ""): String {
        // path is appended after api/favorites, so DELETE calls pass a slash and a server id.
        val connection = URL(backend.baseUrl() + "api/favorites" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The bearer token is the current FirebaseAuth user's ID token, so the backend sees the
        // same account the app signed in with.
        connection.setRequestProperty("Authorization", "Bearer ${FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result!!.token}")
        // Only POST passes a body, and doOutput must be set before the output stream is written.
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the input stream sends the request and returns the whole response body. An error
        // status makes it throw instead.
        return connection.inputStream.reader().use { it.readText() }
    }
}
