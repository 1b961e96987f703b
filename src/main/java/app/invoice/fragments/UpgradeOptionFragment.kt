package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.velvilia.smartinvoice.R

/**
 * Upgrade options screen, shown inside the [UpgradeFragment] class.
 */
public class UpgradeOptionFragment : BaseFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val root =
      inflater.inflate(
        R.layout.fragment_purchase_pro_options,
        container,
        false
      ) as ViewGroup

    // Upgraded users don't see the packs section.
    if (mainMenu.hasActiveSubscription()) {
      root.findViewById<LinearLayout>(R.id.packs).visibility = (View.GONE)
    }

    root.findViewById<View>(R.id.btnUpgrade)
      .setOnClickListener { view -> onUpgradeClicked(view) }
    return root
  }

  private fun onUpgradeClicked(view: View) {
    // This fragment must be a child of UpgradeFragment. Any other parent, or none, throws here.
    val owner = parentFragment
    (owner as UpgradeFragment?)!!.closeScreen()
  }
}
