/*
 * Shows the weekly subscription offer: it fills in the price text, starts a purchase on tap and
 * leaves the screen once a subscription exists. The price is first set from a constant, then
 * replaced by whatever the billing callback supplies. Both go through setPrice, which needs the
 * two text views bound in onViewCreated. The source argument goes to the buy-click event and to
 * the paywall dialog opened by the close button; when that dialog reports closing, the fragment
 * asks the view model to go back.
 */
package su.lanravio.sleepingsounds.ui.purchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.ui.tour.PaywallDialogFragment

class WeeklySubscriptionFragment : BaseFragment(R.layout.fragment_weekly_subscription), PaywallDialogFragment.onPaywallResult {

    companion object{
        /**
         * Optional argument key; when it is missing, null is passed on both to the buy-click event
         * and to the paywall dialog.
         */
        const val SOURCE_KEY = "source"

        //места показа сабкриптшона
        const val SOURCE_AFTER_TOUR = "after_tour"
        const val SOURCE_PROFILE = "in_profile"
    }
    private val viewModel: WeeklySubscriptionViewModel by viewModel()
    private val billing by inject<Billing>()
    private lateinit var subTitleHint: TextView
    private lateinit var subscribeWeek: TextView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without the router, back navigation does nothing.
        injectRouter(viewModel)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subTitleHint = view.findViewById(R.id.subtitleHint)
        subscribeWeek = view.findViewById(R.id.subscribeWeek)

        view.findViewById<View>(R.id.close).setOnClickListener {
            showPaywall()
        }
        view.findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://nightapp.example/privacy-policy.html")))
        }
        view.findViewById<TextView>(R.id.termsOfUse).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://nightapp.example/terms-conditions.html")))
        }
        view.findViewById<TextView>(R.id.subscribeWeek).setOnClickListener {
            // The click is logged right after the purchase flow is requested, whatever the
            // purchase result turns out to be.
            billing.buySubs(requireActivity(), "weekly")
            viewModel.onBuyClicked(arguments?.getString(SOURCE_KEY))
        }
        // fallback price shown until billing reports the real one
        setPrice(Billing.SUBS_WEEKLY_PRICE)
        billing.getSubPrice("weekly") {
            setPrice(it)
        }

        // Any true value closes the screen, including one that is already true when the screen
        // first observes it.
        viewModel.hasSubscription.observe(viewLifecycleOwner){
            if (it) viewModel.onCloseClicked()
        }
    }

    private fun showPaywall() {
        val fragment = PaywallDialogFragment()
        fragment.arguments = bundleOf(SOURCE_KEY to arguments?.getString(SOURCE_KEY))
        fragment.show(childFragmentManager, null)
    }

    private fun setPrice(price: String) {
        subTitleHint.text = getString(R.string.subscribe_for_week_price, price)
        subscribeWeek.text = getString(R.string.subscribe_for_week, price)
    }

    override fun onPaywallClosed() {
        viewModel.onCloseClicked()
    }
}
