/*
 * Final quick-setup page that only inflates its layout. Whenever the pager reports it visible, it
 * calls updateNextButton(true) on QuickSetupActivity.
 */
package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.QuickSetupActivity

/**
 * Last page of the quick setup. Its button starts the first invoice (QuickSetupActivity's
 * onClickCreateInvoice), and the wizard's Next button reads as the end of the setup.
 */
class SetupCompleteFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
    inflater.inflate(R.layout.fragment_setup_complete, container, false)

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // The nullable cast skips the call when the fragment is detached; a host of any other type
    // throws ClassCastException.
    if (isVisibleToUser) {
      (activity as QuickSetupActivity?)?.updateNextButton(true)
    }
  }
}
