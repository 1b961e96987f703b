/*
 * Shows a form where the user enters one invoice line: name, description, rate, quantity and a
 * taxable flag. Names are suggested from the host's catalog, and a live total is shown as the user
 * types. onAttach gets the FragmentListener host, which supplies the catalog and can store new
 * items. onCreate prepares the preferences and the tracker before onCreateView builds the views.
 * Edits recompute the total and set a dirty flag, and the Up and back paths check that flag before
 * leaving. Saving puts the item in a one-element list extra, sets RESULT_OK and finishes the
 * activity.
 */
package app.invoice.fragments

import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import listeners.BackHandler
import listeners.FragmentListener
import app.invoice.CatalogItem
import app.invoice.InvoiceItem
import app.invoice.util.CurrencyFormats
import app.invoice.util.InvoicePreferences

import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.InvoiceActivity
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import java.text.DecimalFormatSymbols
import java.util.ArrayList

/**
 * As a BackHandler it consumes a back press only when unsaved edits make it show the discard
 * dialog.
 */
class AddItemFragment : Fragment(), BackHandler {

    /**
     * Emptied by clearCache each time the fragment's view is destroyed.
     */
    var viewCache: MutableMap<Any, Any> = mutableMapOf()
    /**
     * Set in onAttach and nulled in onDetach, so every use goes through a safe call.
     */
    private var listener: FragmentListener? = null

    /**
     * These lateinit views are assigned in initViews, so touching them before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var itemNameField: AutoCompleteTextView
    lateinit private var itemRateField: EditText
    lateinit private var itemDescField: EditText
    lateinit private var itemQuantityField: EditText
    lateinit private var totalAmountLabel: TextView
    lateinit private var taxableCheckbox: CheckBox
    lateinit private var saveToItemSwitch: SwitchCompat
    lateinit private var adapter: ItemAdapter

    private var toolbar: Toolbar? = null
    private var currencyHelper: InvoicePreferences? = null
    /**
     * Replaced by the host's catalog in initViews; because it is nullable, the adapter falls back
     * to an empty list.
     */
    private var items: List<CatalogItem>? = mutableListOf()
    /**
     * Set by any change to the name, rate or quantity text, including text filled in from a picked
     * suggestion; description edits do not set it.
     */
    private var dirty: Boolean = false
    private var tracker: Tracker? = null

    /**
     * Runs on every onResume. The toolbar is looked up in the activity's layout, not the
     * fragment's, and the host must be an AppCompatActivity.
     */
    private fun setupToolbar() {
        toolbar = requireActivity().findViewById<Toolbar>(R.id.add_invoice_item_toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initTracker() {
        val application: Application = requireActivity().getApplication()
        // The cast requires the application object to be a GoogleAnalyticsApp, otherwise onCreate
        // fails.
        tracker = (application as GoogleAnalyticsApp).tracker
    }

    private fun initViews(container: ViewGroup?): View {

        Log.e("ADDITEMFRAG", "initViews() called")

        val inf = LayoutInflater.from(context)
        // Not attached to the container here; the fragment manager attaches the returned view.
        val v = inf.inflate(R.layout.fragment_add_item, container, false)

        val decimalFormatSymbols = DecimalFormatSymbols.getInstance()
        decimalFormatSymbols.currencySymbol = currencyHelper?.getCurrencyUnicode()

        itemNameField = v.findViewById(R.id.auto_invoice_item_name)
        itemRateField = v.findViewById(R.id.edittext_invoice_item_cost)
        itemRateField.hint = CurrencyFormats.formatCurrency(0)
        itemQuantityField = v.findViewById(R.id.edittext_invoice_item_quantity)
        itemDescField = v.findViewById(R.id.edittext_invoice_item_desc)
        taxableCheckbox = v.findViewById(R.id.checkbox_add_invoice_items)
        saveToItemSwitch = v.findViewById(R.id.switch_save_to_my_products)

        totalAmountLabel = v.findViewById(R.id.textview_invoice_item_totalamount)
        totalAmountLabel.text = CurrencyFormats.formatCurrency(0)

        // onAttach has already run by now, so a non-null listener means the host's catalog is
        // available.
        if (listener != null) {
            items = listener?.getCatalogItems()
        }

        adapter = ItemAdapter(requireContext(), R.layout.autocomplete_suggestion_list_item, items ?: mutableListOf())
        itemNameField.setAdapter(adapter)
        // Suggestions appear after the first typed character.
        itemNameField.threshold = 1
        // Picking a suggestion copies its description, rate and taxable flag. Setting the rate
        // text fires the watcher, so the total and the dirty flag update too.
        itemNameField.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, i, _ ->
            val item = adapterView.getItemAtPosition(i) as CatalogItem
            itemDescField.setText(item.description)
            itemRateField.setText(CurrencyFormats.formatDecimal(item.rate))
            taxableCheckbox.isChecked = item.isTaxable
        }

        itemDescField.setHorizontallyScrolling(false)
        itemDescField.maxLines = 8

        // One watcher is shared by three fields: each change recomputes the total, then marks the
        // form dirty.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                calculateTotalAmount()
            }

            override fun afterTextChanged(editable: Editable) {
                dirty = true
            }
        }

        itemNameField.addTextChangedListener(textWatcher)
        itemRateField.addTextChangedListener(textWatcher)
        itemQuantityField.addTextChangedListener(textWatcher)

        return v
    }

    /**
     * Only the name is required; the other fields fall back to defaults.
     */
    private fun saveItem() {
        Log.e("ADDITEMFRAG", "onAddItemClicked() called")

        val invoiceItem = InvoiceItem()

        if (!TextUtils.isEmpty(itemNameField.text)) {
            invoiceItem.title = itemNameField.text.toString()
            invoiceItem.description = itemDescField.text.toString()

            val rateStr = itemRateField.text.toString()
            // Empty text or a lone "," or "." is not parsed and counts as 0.0. Quantity uses the
            // same check but defaults to 1.0.
            val rate = if (!TextUtils.isEmpty(rateStr) && rateStr != "," && rateStr != "." ) CurrencyFormats.parseNumber(itemRateField).toDouble() else 0.0
            invoiceItem.rate = rate

            val quantityStr = itemQuantityField.text.toString()
            val quantity = if (!TextUtils.isEmpty(quantityStr) && quantityStr != "," && quantityStr != ".") CurrencyFormats.parseNumber(itemQuantityField).toDouble() else 1.0
            invoiceItem.quantity = quantity

            // The taxable flag is stored as an int, 1 or 0.
            invoiceItem.taxable = if (taxableCheckbox.isChecked) 1 else 0
            invoiceItem.updated = System.currentTimeMillis()

            // add item to the saved items
            if (saveToItemSwitch.isChecked)
                // Optionally stores the item through the host before the result is returned.
                listener?.saveInvoiceItem(invoiceItem)

            val items = ArrayList<InvoiceItem>()
            items.add(invoiceItem)

            val intent = Intent(context, InvoiceActivity::class.java)
            // The extra's key is the invoice_items string resource, so the receiving side must
            // read the list under that same key.
            intent.putExtra(resources.getString(R.string.invoice_items), items)
            requireActivity().setResult(RESULT_OK, intent)
            requireActivity().finish()
        } else {
            // With an empty name nothing is saved and the screen stays open.
            Toast.makeText(requireContext(), getString(R.string.error_name_not_valid) , Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Repeats saveItem's parsing defaults. For example, rate "12.5" with empty quantity gives 12.5
     * × 1.0 = 12.5, and an empty rate with quantity "4" gives 0.0 × 4 = 0.0, each shown through
     * formatCurrency.
     */
    private fun calculateTotalAmount() {

        Log.e("ADDITEMFRAG", "calculateTotalAmount() called")

        val rateStr = itemRateField.text.toString()
        val quantityStr = itemQuantityField.text.toString()

        val rate = if (!TextUtils.isEmpty(rateStr) && rateStr != "," && rateStr != "." ) CurrencyFormats.parseNumber(itemRateField).toDouble() else 0.0
        val quantity = if (!TextUtils.isEmpty(quantityStr) && quantityStr != "," && quantityStr != ".") CurrencyFormats.parseNumber(itemQuantityField).toDouble() else 1.0

        totalAmountLabel.text = CurrencyFormats.formatCurrency(rate * quantity)
    }

    private fun showDiscardDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.setTitle(getString(R.string.unsaved_changes))
        builder.setMessage(getString(R.string.discard_unsaved_changes))
        builder.setNegativeButton(getString(R.string.button_no), null)
        // "Yes" finishes the activity without setting a result, so the typed values are dropped;
        // "No" only closes the dialog.
        builder.setPositiveButton(getString(R.string.button_yes)) { _: DialogInterface, _: Int -> requireActivity().finish() }
        val alert = builder.create()
        alert.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentListener) {
            listener = context
        } else {
            // The host must implement FragmentListener; attaching to any other context fails at
            // once.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.e("ADDITEMFRAG", "onCreate() called")

        // Needed so the toolbar's add and home items reach onOptionsItemSelected.
        setHasOptionsMenu(true)

        // Created here so it exists before initViews reads it.
        currencyHelper = InvoicePreferences(requireContext())

        initTracker()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        Log.e("ADDITEMFRAG", "onCreateView() called")

        return initViews(container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_invoice_item -> {
                saveItem()
                return true
            }
            // Up is handled here instead of by the activity, so unsaved edits trigger the discard
            // prompt.
            android.R.id.home -> {
                if (dirty) {
                    showDiscardDialog()
                } else {
                    activity?.finish()
                }
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        if (dirty) {
            showDiscardDialog()
            return true
        }
        // Returning false lets the host perform its normal back behaviour.
        return false
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is bound again and a screen view is sent on every resume, not only the
        // first.
        setupToolbar()

        tracker?.setScreenName("AddItemFrag")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    fun clearCache() {
        viewCache.clear()
    }


    /**
     * Holds one suggestion row's two text views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        var titleView: TextView? = null
        var rateView: TextView? = null
    }

    /**
     * An inner class so getView can call the fragment's requireContext.
     */
    private inner class ItemAdapter(context: Context, resource: Int, suggestions: List<CatalogItem>) : ArrayAdapter<CatalogItem>(context, resource, suggestions) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder

            // the holder is stored under a tag key on the recycled row
            val view: View? = if (convertView == null) {
                // Inflated only when no recycled row is given; the holder is built once per new
                // row.
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.autocomplete_suggestion_list_item, parent, false)
                holder = ViewHolder().apply {
                    titleView = view.findViewById(R.id.item_title)
                    rateView = view.findViewById(R.id.item_rate)
                }
                view.setTag(R.id.item_view_holder, holder)
                view
            } else {
                holder = convertView.getTag(R.id.item_view_holder) as ViewHolder
                convertView
            }

            // getItem is nullable here, so a missing item leaves the row's previous text in place.
            val item = getItem(position)

            item?.let { catalogItem ->
                holder.titleView?.text = catalogItem.title
                holder.rateView?.text = CurrencyFormats.formatCurrency(catalogItem.rate)
            }

            return view!!
        }
    }
}
