/*
 * Builds the currency page: the button shows the stored choice, and tapping it opens a list from
 * the currencies array. The picked index is saved, applied and shown on the button.
 */
package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences
import com.velvilia.smartinvoice.R

/**
 * First page of the quick setup: the currency the documents are written in. The choice is stored
 * in settings at once and applied to the amounts shown from then on.
 */
class SetupCurrencyFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = inflater.inflate(R.layout.fragment_setup_currency, container, false)
    val settings = InvoicePreferences(requireContext())
    val currencies = resources.getStringArray(R.array.currencies)
    val button: Button = root.findViewById(R.id.setup_currency_button)
    if (settings.hasCustomCurrency()) {
      // The stored value is an index into the currencies array, so it must stay within that
      // array's bounds.
      button.text = currencies[settings.customCurrencyIndex]
    }
    button.setOnClickListener {
      AlertDialog.Builder(requireContext())
        .setTitle(getString(R.string.settings_choose_currency))
        .setItems(currencies) { _, which ->
          settings.setCustomCurrency(which)
          CurrencyFormats.applyStoredCurrency(requireActivity())
          button.text = currencies[which]
        }
        .create().show()
    }
    return root
  }
}
