/*
 * Checks how purchases unlock content. Locked packs start billing flows, and a reported purchase
 * turns Unlock into Play and lets the pack send its sleep event. The weekly and yearly offers log
 * their clicks with the screen that opened them. Purchases are injected by calling the app's
 * Billing listener. Lock state and restore progress are read from the log under the "Dad" tag, and
 * screen() walks nested fragment managers to the fragment on display. The last test calls
 * PaymentRepository directly to check that repeated payments store one row each.
 */
package su.lanravio.sleepingsounds

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.amplitude.api.Amplitude
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.repository.PaymentRepository
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.ui.pack.PackFragment
import su.lanravio.sleepingsounds.ui.tour.PaywallDialogFragment

class PurchaseTest : AppTest() {

    @Test
    fun unpaidPackStaysLocked() {
        launch()
        val pack = openPack("Ocean Dreams")
        assertEquals("Unlock", packPlay(pack).text.toString())
        packPlay(pack).performClick()
        // The play button and the background both start a billing flow for the pack's sku. Two
        // logged flows show that each tap reached billing without unlocking anything.
        pack.requireView().findViewById<View>(R.id.background).performClick()
        waitFor("billing flows") { ShadowLog.getLogsForTag("BillingClient").count { "pack_ocean_dreams" in it.msg } == 2 }
        // One more pass lets work queued by the flows run before the lock state is read again.
        waitFor { true }
        assertEquals("Unlock", packPlay(pack).text.toString())
        // Server pack 2 is Ocean Dreams, and a locked pack must send no sleep event.
        assertEquals(0, backend.sleepCount(2))
    }

    @Test
    fun paidPackUnlocks() {
        launch()
        val pack = openPack("Ocean Dreams")
        assertEquals("Unlock", packPlay(pack).text.toString())
        // Only the pack's own sku is bought, so the change to Play comes from the purchase
        // listener alone.
        buy("pack_ocean_dreams")
        waitFor("unlocked") { packPlay(pack).text.toString() == "Play" }
        packPlay(pack).performClick()
        waitFor("sleep event") { backend.sleepCount(2) == 1 }
    }

    @Test
    fun weeklyOfferAfterTourShowsPricesAndPaywallClosesIt() {
        // Events recorded before launch are counted, so drop leaves only this test's events to
        // search.
        val events = Amplitude.getInstance().recordedEvents.size
        launch(firstLaunch = true, toMain = false)
        waitFor("tour") { activity.findViewById<View>(R.id.pager) != null }
        // Three Next taps go through the tour pages to the weekly offer, with a loop pass after
        // each so every page change settles.
        repeat(3) { view<View>(R.id.next).performClick(); waitFor { true } }
        waitFor("weekly price") { activity.findViewById<TextView>(R.id.subscribeWeek)?.text?.contains("2.99$") == true }
        view<View>(R.id.subscribeWeek).performClick()
        val buy = Amplitude.getInstance().recordedEvents.drop(events).single { it.name == "BUY_WEEKLY_CLICKED" }
        assertEquals("after_tour", buy.props?.getString("source"))

        // Closing the offer opens the paywall dialog as a child of the shown screen.
        view<View>(R.id.close).performClick()
        waitFor { true }
        val paywall = screen().childFragmentManager.fragments.filterIsInstance<PaywallDialogFragment>().single()
        val year = paywall.requireView().findViewById<TextView>(R.id.subscribeYear)
        waitFor("yearly price") { year.text.contains("29.99$") }
        year.performClick()
        val yearly = Amplitude.getInstance().recordedEvents.drop(events).single { it.name == "BUY_YEARLY_CLICKED" }
        assertEquals("after_tour", yearly.props?.getString("source"))
        paywall.requireView().findViewById<View>(R.id.subscription_terms).performClick()
        assertEquals(PaywallDialogFragment.POLICY_URL, shadowOf(activity).nextStartedActivity.dataString)
        paywall.requireView().findViewById<View>(R.id.termsOfUse).performClick()
        assertEquals(PaywallDialogFragment.TERMS_URL, shadowOf(activity).nextStartedActivity.dataString)
        // Cancelling the paywall must also drop the offer and land on the Sleep tab, whose
        // category chips are visible.
        paywall.requireDialog().cancel()
        waitFor("offer left") { activity.findViewById<View>(R.id.subscribeWeek) == null }
        assertEquals(View.VISIBLE, view<View>(R.id.categories).visibility)
    }

    @Test
    fun subscriptionClosesOfferHidesRowAndUnlocksPacks() {
        val events = Amplitude.getInstance().recordedEvents.size
        launch()
        // Waits out the start-up restore first, since its empty answer would otherwise clear a
        // subscription bought before it arrived.
        awaitRestore()
        view<View>(R.id.profileFragment).performClick()
        waitFor("subscribe row") { activity.findViewById<View>(R.id.subscribe)?.visibility == View.VISIBLE }
        view<View>(R.id.subscribe).performClick()
        waitFor("offer") { activity.findViewById<View>(R.id.subscribeWeek) != null }
        view<View>(R.id.subscribeWeek).performClick()
        val buy = Amplitude.getInstance().recordedEvents.drop(events).single { it.name == "BUY_WEEKLY_CLICKED" }
        assertEquals("in_profile", buy.props?.getString("source"))

        // A weekly purchase must close the offer, hide the profile's subscribe row and unlock a
        // pack that was never bought.
        buy("weekly")
        waitFor("offer closed") { activity.findViewById<View>(R.id.subscribeWeek) == null }
        waitFor("row hidden") { view<View>(R.id.subscribe).visibility == View.GONE }
        activity.onBackPressed()
        val pack = openPack("Ocean Dreams")
        assertEquals("Play", packPlay(pack).text.toString())
        packPlay(pack).performClick()
        waitFor("sleep event") { backend.sleepCount(2) == 1 }
    }

    @Test
    fun paymentRepositoryPaysPacksAndSubscriptionsOnce() {
        launch(firstLaunch = true, toMain = false)
        // PaymentRepository's calls are suspend functions that use the database, so the rules run
        // inside runBlocking on IO.
        runBlocking(Dispatchers.IO) { paymentRules() }
    }

    private suspend fun paymentRules() {
        val koin = GlobalContext.get()
        val payments = koin.get<PaymentRepository>()
        val db = koin.get<SoundsDatabase>()
        // Packs must be synced first so that getBySku finds both of them.
        koin.get<SoundsRepository>().syncAllCategories()
        val ocean = db.packsDao().getBySku("pack_ocean_dreams")
        val storm = db.packsDao().getBySku("pack_thunderstorm_night")
        assertFalse(payments.isPaid(ocean))

        // Paying the same pack sku twice stores one payment row for that pack and no subscription.
        payments.pay("pack_ocean_dreams")
        payments.pay("pack_ocean_dreams")
        assertEquals(listOf(ocean.id), db.paymentDao().getAllBySku("pack_ocean_dreams").map { it.packId })
        assertNull(db.subscriptionDao().getBySku("weekly"))
        assertTrue(payments.isPaid(ocean))
        assertFalse(payments.isPaid(storm))

        // A subscription sku is stored once in the subscription table, with no payment row. It
        // also makes the storm pack, never bought itself, count as paid.
        payments.pay("yearly")
        payments.pay("yearly")
        assertEquals(1, db.openHelper.readableDatabase.query("SELECT * FROM subscription").count)
        assertTrue(db.paymentDao().getAllBySku("yearly").isEmpty())
        assertTrue(payments.isPaid(storm))
    }

    /** A purchase the billing stand-in never makes, handed to the app's own listener. */
    private fun buy(sku: String) {
        val purchase = Purchase("""{"productId":"$sku","purchaseState":1,"acknowledged":true,"purchaseToken":"t1"}""", "sig")
        GlobalContext.get().get<Billing>().onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase)
        )
    }

    /** The Sleep tab's sync restores purchases at start; the stand-in's empty answer clears subscriptions. */
    private fun awaitRestore() {
        // Restore counts as done once the "subs list" line is logged. Three more passes with short
        // sleeps let the work it starts finish.
        waitFor("restore") { ShadowLog.getLogsForTag("Dad").any { "subs list" in it.msg } }
        repeat(3) { waitFor { true }; Thread.sleep(100) }
    }

    /**
     * Goes from the activity's host fragment down two navigation levels to the primary navigation
     * fragment, which is the screen on display. Any missing level throws.
     */
    private fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment)!!
        .childFragmentManager.primaryNavigationFragment!!
        .childFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        .childFragmentManager.primaryNavigationFragment!!

    /** Opens a payable pack from the Sleep tab's grid and waits until its screen has shown its lock state. */
    private fun openPack(name: String): PackFragment {
        // Counts setSongsUnlocked log lines before opening, so the wait below needs a new line
        // from this pack.
        val lockStates = { ShadowLog.getLogsForTag("Dad").count { it.msg.startsWith("setSongsUnlocked") } }
        val shown = lockStates()
        val list = { activity.findViewById<RecyclerView>(R.id.list) }
        // Only rows attached to the grid are searched, so the pack must be among its visible
        // children.
        val item = { list()?.children?.firstOrNull { it.findViewById<TextView>(R.id.name).text == name } }
        waitFor("pack $name") { item() != null }
        item()!!.performClick()
        waitFor("pack screen") { (screen() as? PackFragment)?.view?.findViewById<TextView>(R.id.name)?.text == name }
        val pack = screen() as PackFragment
        waitFor("songs and lock state") { pack.requireView().findViewById<View>(R.id.background) != null && lockStates() > shown }
        return pack
    }

    /**
     * The play button's text reads Unlock or Play, which is how these tests read the lock state.
     */
    private fun packPlay(pack: PackFragment): TextView = pack.requireView().findViewById(R.id.play)
}
