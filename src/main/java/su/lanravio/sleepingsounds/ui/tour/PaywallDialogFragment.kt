/*
 * Shows a bottom-sheet paywall that offers a yearly subscription and links to the privacy policy
 * and terms pages. onViewCreated first fills the price texts with a fallback price, then asks
 * Billing for the yearly price, and setPrice overwrites both texts when the price arrives. Tapping
 * the subscribe text starts the purchase and logs an analytics event tagged with the optional
 * "source" argument. When the sheet is dismissed, it tells the parent fragment through
 * onPaywallResult.
 */
package su.lanravio.sleepingsounds.ui.tour

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.koin.android.ext.android.inject

import su.lanravio.sleepingsounds.R
import su.lanravio.sleepingsounds.metrics.UserEvents
import su.lanravio.sleepingsounds.support.Billing

class PaywallDialogFragment : BottomSheetDialogFragment() {

    private lateinit var subscribeYear: TextView
    private lateinit var subTitleHint: TextView
    /**
     * Koin resolves Billing lazily, on first access.
     */
    private val billing: Billing by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, for the custom theme to apply.
        setStyle(STYLE_NORMAL, R.style.PaywallDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_paywall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Colour characters 13..17 of the offer text
        val string = SpannableString(getString(R.string.limited_offer_text))
        // The end index 17 is exclusive, so indices 13 to 16 are coloured. The text must be at
        // least 17 characters long or setSpan throws.
        string.setSpan(
                ForegroundColorSpan(Color.parseColor("#FF9C41")),
                13,17,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        subTitleHint = view.findViewById(R.id.subtitle_hint)
        subscribeYear = view.findViewById(R.id.subscribeYear)
        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        subtitle.text = string

        // The fallback yearly price is a placeholder shown until the billing price arrives and
        // setPrice replaces both texts.
        subTitleHint.text = getString(R.string.limited_offer_price, Billing.SUBS_YEARLY_PRICE)
        subscribeYear.text = getString(R.string.subscribe_for_year, Billing.SUBS_YEARLY_PRICE)

        view.findViewById<TextView>(R.id.subscription_terms).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(POLICY_URL)))
        }
        view.findViewById<TextView>(R.id.termsOfUse).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                TERMS_URL
            )))
        }
        view.findViewById<TextView>(R.id.subscribeYear).setOnClickListener {
            billing.buySubs(requireActivity(), "yearly")
            // arguments may be absent, in which case null is passed as the source.
            Amplitude.getInstance().logEvent(UserEvents.BUY_YEARLY_CLICKED.name, UserEvents.buyYearlyProps(arguments?.getString("source")))
        }

        // The callback writes into the lateinit views assigned above, so this request must stay
        // after they are found.
        billing.getSubPrice("yearly") { setPrice(it) }
    }

    /**
     * The cast throws if the parent fragment is missing or doesn't implement onPaywallResult.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Log.d("Dad", "dialog dissmiss")
        (parentFragment as onPaywallResult).onPaywallClosed()
    }

    /**
     * This only logs. Cancelling also leads to onDismiss, which does the parent notification.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        Log.d("Dad", "dialog cancel")
    }

    /**
     * Uses the same format strings as the fallback texts, so both views show the same price.
     */
    private fun setPrice(price: String) {
        subTitleHint.text = getString(R.string.limited_offer_price, price)
        subscribeYear.text = getString(R.string.subscribe_for_year, price)
    }

    interface onPaywallResult {
        fun onPaywallClosed()
    }

    companion object {
        const val POLICY_URL = "https://nightaudio.example/privacy-policy.html"
        const val TERMS_URL = "https://nightaudio.example/terms-conditions.html"
    }
}
