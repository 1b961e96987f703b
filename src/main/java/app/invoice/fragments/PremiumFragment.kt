/*
 * Shows the premium plan page inside a parent UpgradeFragment and forwards a click on the close
 * card to that parent's showUpgradeDialog with "PREMIUM". The purchase button's text, spinner and
 * enabled state are driven from outside through updatePurchaseButton. Views it touches are found
 * through findCachedView, which caches them by id. onDestroyView empties that cache so a recreated
 * view is searched afresh instead of reusing references into the destroyed one.
 */
package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.velvilia.smartinvoice.R
import com.google.android.material.progressindicator.CircularProgressIndicator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PremiumFragment : BaseFragment() {
    /**
     * Resource id to view. A null stored here is looked up again on the next call, because
     * getOrPut treats a null value as missing.
     */
    private val views = mutableMapOf<Int, View?>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        var root = inflater.inflate(R.layout.fragment_premium, container, false)
        root as ViewGroup
        // When mainMenu.hasActiveSubscription() returns true, the whole purchase_layout is hidden.
        if(mainMenu.hasActiveSubscription())
            root.findViewById<LinearLayout>(R.id.purchase_layout).visibility = View.GONE
        root.findViewById<View>(R.id.cardview_close).setOnClickListener {
            onPremiumClicked(it)
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache() // Clear views when the view is destroyed
    }

    override fun clearCache() {
        views.clear()
    }

    /**
     * Before onCreateView and after onDestroyView, view is null, so the lookup yields null and
     * nothing usable is kept.
     */
    fun findCachedView(resId: Int): View? {
        return views.getOrPut(resId) { view?.findViewById<View>(resId) }
    }

    private fun onPremiumClicked(view: View) {
        // The fragment must be a child of an UpgradeFragment, or this cast throws
        // ClassCastException.
        val upgradeFragment = (parentFragment as UpgradeFragment)
        upgradeFragment.showUpgradeDialog("PREMIUM")
    }

    /**
     * Waits until the fragment is started, so that its views exist even when a page not yet shown
     * is updated. The button stays disabled while billing is processing.
     */
    fun updatePurchaseButton(isBillingProcessing: Boolean) {
        // The block is tied to lifecycleScope, so it is dropped if the fragment is destroyed
        // before it reaches STARTED.
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.Main) {
                (findCachedView(R.id.purchaseButtonText) as AppCompatTextView).text =
                    if (isBillingProcessing) getString(R.string.purchase_processing) else getString(R.string.generic_purchase)
                (findCachedView(R.id.purchaseButtonLoading) as CircularProgressIndicator).visibility =
                    if (isBillingProcessing) View.VISIBLE else View.GONE
                (findCachedView(R.id.purchase_button) as ConstraintLayout).isEnabled = !isBillingProcessing
            }
        }
    }
}
