/*
 * Shows seven editable business-detail fields, fills them from BusinessDetailsRepository when the
 * view is created, and writes all of them back whenever any field loses focus. onCreateView
 * creates the repository and uploader, binds the fields, starts the load and then attaches the
 * shared focus listener. Binding has to come first because both the load and the listeners use the
 * lateinit fields. Each save rebuilds a whole BusinessDetails from the current texts and also
 * hands the email to EmailUploader.
 */
package app.invoice.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.velvilia.smartinvoice.R
import app.invoice.BusinessDetails
import app.invoice.store.BusinessDetailsRepository
import app.invoice.util.EmailUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BusinessDetailsFragment : Fragment() {
  private lateinit var businessDetailsRepository: BusinessDetailsRepository
  private lateinit var nameField: EditText
  private lateinit var address1Field: EditText
  private lateinit var address2Field: EditText
  private lateinit var address3Field: EditText
  private lateinit var emailField: EditText
  private lateinit var phoneField: EditText
  private lateinit var websiteField: EditText
  private lateinit var emailUploader: EmailUploader

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.fragment_business_details, container, false)

    // The repository and uploader are created again for each new view, before loadBusinessDetails
    // and the later saves use them.
    businessDetailsRepository = BusinessDetailsRepository()
    emailUploader = EmailUploader()
    // Must run before loadBusinessDetails and setupFocusListeners, because reading an unbound
    // lateinit field throws UninitializedPropertyAccessException.
    bindViews(root)
    loadBusinessDetails()
    setupFocusListeners()

    return root
  }

  private fun bindViews(rootView: View) {
    nameField = rootView.findViewById(R.id.company_name_field)
    address1Field = rootView.findViewById(R.id.company_address1_field)
    address2Field = rootView.findViewById(R.id.company_address2_field)
    address3Field = rootView.findViewById(R.id.company_address3_field)
    emailField = rootView.findViewById(R.id.company_email_field)
    phoneField = rootView.findViewById(R.id.company_phone_field)
    websiteField = rootView.findViewById(R.id.company_website_field)
  }

  private fun loadBusinessDetails() {
    // The fields are filled inside a coroutine on the main dispatcher, so the setText calls run on
    // the UI thread once getBusinessDetails has returned.
    CoroutineScope(Dispatchers.Main).launch {
      val details = businessDetailsRepository.getBusinessDetails(requireContext())
      nameField.setText(details.businessName)
      address1Field.setText(details.addressLine1)
      address2Field.setText(details.addressLine2)
      address3Field.setText(details.addressLine3)
      emailField.setText(details.email)
      phoneField.setText(details.phone)
      websiteField.setText(details.website)
    }
  }

  private fun setupFocusListeners() {
    // One listener instance is shared by all seven fields, and it only forwards the view and the
    // focus flag.
    val listener = View.OnFocusChangeListener { view, hasFocus ->
      onFieldFocusChanged(view, hasFocus)
    }

    nameField.onFocusChangeListener = listener
    address1Field.onFocusChangeListener = listener
    address2Field.onFocusChangeListener = listener
    address3Field.onFocusChangeListener = listener
    emailField.onFocusChangeListener = listener
    phoneField.onFocusChangeListener = listener
    websiteField.onFocusChangeListener = listener
  }

  private fun onFieldFocusChanged(view: View, hasFocus: Boolean) {
    // Only losing focus saves, and gaining focus does nothing. Moving from one field to the next
    // therefore triggers one save of every field, not only the one that was edited.
    if (!hasFocus) {
      saveBusinessDetails()
    }
  }

  private fun saveBusinessDetails() {
    // Extract values from fields
    val businessName = nameField.text.toString()
    val addressLine1 = address1Field.text.toString()
    val addressLine2 = address2Field.text.toString()
    val addressLine3 = address3Field.text.toString()
    val email = emailField.text.toString()
    val phone = phoneField.text.toString()
    val website = websiteField.text.toString()

    // BusinessDetails is built from positional arguments, with the three address lines before the
    // business name, so this order has to match its constructor order.
    businessDetailsRepository.saveBusinessDetails(
      requireContext(),
      BusinessDetails(
        addressLine1,
        addressLine2,
        addressLine3,
        businessName,
        email,
        phone,
        website
      )
    )

    // The email is also passed to emailUploader on every save, even when it has not changed.
    emailUploader.saveEmail(email)
  }
}
