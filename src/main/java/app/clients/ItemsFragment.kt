/*
 * Shows the signed-in Firebase user's catalog items as a paged, sorted list, with dialogs to add,
 * edit and delete items and a search mode. onViewCreated builds itemsAdapter over listOfItems and
 * registers the auth and scroll listeners. When the auth listener sees a user, it creates an
 * ItemRepository around that adapter and loads the first page. Scrolling to the bottom loads
 * further pages until a short page blocks paging. Writes go through the repository, and only their
 * success callbacks change the local lists, re-sort them and notify the adapters; edits and
 * deletes patch searchAdapter as well when a search has produced one.
 */
package app.clients

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ProductAdapter
import app.billing.RefreshListener
import app.invoice.CatalogItem
import app.invoice.store.ItemRepository
import app.invoice.store.ItemSearch
import app.invoice.util.CurrencyFormats
import app.invoice.util.DialogFocus
import com.velvilia.smartinvoice.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.miguelcatalan.materialsearchview.MaterialSearchView
import java.util.Locale

class ItemsFragment : SearchListFragment(), RefreshListener {

    companion object {

        fun create(): ItemsFragment {

            return ItemsFragment()
        }
    }

    /**
     * Stays null until createSearchResultHandler receives results; edit and delete callbacks
     * update it through safe calls, so they also work when no search has run.
     */
    private var searchAdapter: ProductAdapter? = null
    private lateinit var itemsAdapter: ProductAdapter
    private lateinit var listOfItems: MutableList<CatalogItem>
    /**
     * Null until onAuthStateChanged sees a user; every use goes through ?., so add, delete, edit
     * and paging calls made before sign-in silently do nothing.
     */
    private var itemsLoader: ItemRepository? = null
    /**
     * Kept in a field so that onDestroyView can remove the same instance that onViewCreated added.
     */
    private val authListener = FirebaseAuth.AuthStateListener { onAuthStateChanged(it) }

    /**
     * Does nothing if the fragment has no context; Submit hands every input view to saveNewItem,
     * which validates and saves.
     */
    private fun showAddItemDialog() {
        context?.let { ctx ->
            val view = layoutInflater.inflate(R.layout.create_item_layout, null)
            val alertDialogBuilder = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                .setView(view)
            val nameEditText = view.findViewById<EditText>(R.id.editText1)
            val priceEditText = view.findViewById<EditText>(R.id.editText2)
            val descriptionEditText = view.findViewById<EditText>(R.id.editText3)
            // Add a few attributes to the description input field
            descriptionEditText.setHorizontallyScrolling(false)
            descriptionEditText.maxLines = 8
            val taxableCheckbox = view.findViewById<CheckBox>(R.id.taxedCheckBox)
            alertDialogBuilder.setPositiveButton("Submit") { dialog, which ->
                saveNewItem(nameEditText, this, descriptionEditText, priceEditText, taxableCheckbox, dialog, which)
            }
            val alertDialog = alertDialogBuilder.create()
            DialogFocus.showWithInitialFocus(alertDialog, nameEditText).show()
        }
    }

    /**
     * An empty name only shows a toast and saves nothing; otherwise a new CatalogItem is built,
     * and it enters the list only in addItem's success callback, so a failed write leaves the list
     * unchanged.
     */
    private fun saveNewItem(nameEditText: EditText, fragment: ItemsFragment, descriptionEditText: EditText, priceEditText: EditText, taxableCheckbox: CheckBox, dialog: DialogInterface?, which: Int) {
        if (nameEditText.text.isEmpty()) {
            Toast.makeText(fragment.context, R.string.name_missing_text, Toast.LENGTH_LONG).show()
        } else {
            val newItem = CatalogItem()
            newItem.title = nameEditText.text.toString()
            // Lowercased with Locale.ROOT so the stored search key does not depend on the device
            // locale, e.g. "Widget" becomes "widget".
            newItem.searchTerm = nameEditText.text.toString().lowercase(Locale.ROOT)
            newItem.description = descriptionEditText.text.toString()
            newItem.rate = CurrencyFormats.parseNumber(priceEditText).toDouble()
            // The taxable flag is stored as an Int: 1 when checked, 0 otherwise.
            newItem.taxable = if (taxableCheckbox.isChecked) 1 else 0
            newItem.updated = System.currentTimeMillis()
            itemsLoader?.addItem(newItem, {
                itemsAdapter.items.add(newItem)
                // The non-null assertion requires addItem to have set itemKey before it calls the
                // success callback; a null key throws here.
                itemsLoader?.loadedKeys?.add(newItem.itemKey!!)
                setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), itemsAdapter.items.isEmpty())
                // sort() orders by CatalogItem's own Comparable ordering, so the new item lands in
                // its sorted place rather than at the end.
                itemsAdapter.items.sort()
                itemsAdapter.notifyDataSetChanged()
            }, {
                if (fragment.context != null) {
                    Toast.makeText(fragment.context, "Failed to add item. Check connection.", Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Returns the adapters' delete callback, which asks for confirmation first; on success the
     * item is removed from both adapters and from the repository's loadedKeys, and the empty state
     * is re-evaluated from itemsAdapter only.
     */
    private fun createDeleteHandler(): (CatalogItem) -> Unit {
        return { item ->
            context?.let { ctx ->
                val dialogBuilder = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                dialogBuilder.setTitle(R.string.delete_item_tv)
                dialogBuilder.setMessage(R.string.delete_item_desc)
                dialogBuilder.setPositiveButton(R.string.delete_button) { _, _ ->
                    itemsLoader?.deleteItem(item, {
                        itemsAdapter.items.remove(item)
                        searchAdapter?.items?.remove(item)
                        itemsLoader?.loadedKeys?.remove(item.itemKey)
                        itemsAdapter.items.sort()
                        searchAdapter?.items?.sort()
                        itemsAdapter.notifyDataSetChanged()
                        searchAdapter?.notifyDataSetChanged()
                        setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), itemsAdapter.items.isEmpty())
                    }, {
                        if (context != null) {
                            Toast.makeText(context, "Failed to delete item. Check connection.", Toast.LENGTH_LONG).show()
                        }
                    })
                }
                dialogBuilder.setNegativeButton(R.string.dialog_cancel) { dialog, _ ->  dialog.dismiss()}
                dialogBuilder.create().show()
            }
        }
    }

    private fun createFabClickListener(): (View) -> Unit {
        return {
            showAddItemDialog()
        }
    }

    /**
     * Returns the adapters' edit callback: the dialog is pre-filled from the item, Submit rejects
     * an empty name with a toast, and otherwise the item's fields are overwritten before
     * updateItem is called.
     */
    private fun createEditHandler(): (CatalogItem) -> Unit {
        return { item ->
            context?.let { ctx ->
                val view = layoutInflater.inflate(R.layout.create_item_layout, null)
                val alertDialogBuilder = AlertDialog.Builder(ctx, R.style.AlertDialogTheme)
                    .setView(view)
                val nameEditText = view.findViewById<EditText>(R.id.editText1)
                val priceEditText = view.findViewById<EditText>(R.id.editText2)
                val descriptionEditText = view.findViewById<EditText>(R.id.editText3)
                // Add a few attributes to the description input field
                descriptionEditText.setHorizontallyScrolling(false)
                descriptionEditText.maxLines = 8
                val taxableCheckbox = view.findViewById<CheckBox>(R.id.taxedCheckBox)
                nameEditText.setText(item.title)
                priceEditText.setText(CurrencyFormats.formatDecimal(item.rate))
                descriptionEditText.setText(item.description)
                taxableCheckbox.isChecked = item.isTaxable
                alertDialogBuilder.setPositiveButton("Submit") { _, _ ->
                    if (nameEditText.text.isEmpty()) {
                        Toast.makeText(context, R.string.name_missing_text, Toast.LENGTH_LONG).show()
                    } else {
                        item.title = nameEditText.text.toString()
                        item.searchTerm = nameEditText.text.toString().lowercase(Locale.ROOT)
                        item.description = descriptionEditText.text.toString()
                        item.rate = CurrencyFormats.parseNumber(priceEditText).toDouble()
                        item.taxable = if (taxableCheckbox.isChecked) 1 else 0
                        item.updated = System.currentTimeMillis()
                        itemsLoader?.updateItem(item, {
                            searchAdapter?.let { adapter ->
                                adapter.items?.let {
                                    // indexOf matches by equals; a result of -1 (the item is not
                                    // in the search results) makes replaceItemInList return
                                    // without changing anything.
                                    val pos = it.indexOf(item)
                                    replaceItemInList(item, adapter, pos)
                                }
                            }
                            val pos = itemsAdapter.items.indexOf(item)
                            replaceItemInList(item, itemsAdapter, pos)
                        }, {
                            if (context != null) Toast.makeText(context, "Failed to update item. Check connection.", Toast.LENGTH_LONG).show()
                        })
                    }
                }
                DialogFocus.showWithInitialFocus(alertDialogBuilder.create(), nameEditText).show()
            }
        }
    }

    /**
     * Builds the listener that drives paging and the floating button's visibility.
     */
    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load the next page once the bottom of the list is reached
                if (!recyclerView.canScrollVertically(1) && !isPagingBlocked()
                        && FirebaseAuth.getInstance().currentUser != null) {
                    loadItems()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Hide/Show the FAB on scroll
                if (dy > 0 && requireView().findViewById<FloatingActionButton>(R.id.add_item_fab).visibility == View.VISIBLE) {
                    requireView().findViewById<FloatingActionButton>(R.id.add_item_fab).hide()
                } else if (dy < 0 && requireView().findViewById<FloatingActionButton>(R.id.add_item_fab).visibility != View.VISIBLE) {
                    requireView().findViewById<FloatingActionButton>(R.id.add_item_fab).show()
                }
            }
        }
    }

    /**
     * Sets the paging block before the request. The count callback keeps it set when a page has
     * fewer than 15 items, e.g. 15 unblocks and 7 keeps it blocked; a count of 0 shows the empty
     * state. The failure callback clears the block so that a later scroll can retry.
     */
    private fun loadItems() {
        setPagingBlocked(true)
        itemsLoader?.loadItems({
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.VISIBLE
        }, { count: Int ->
            setPagingBlocked(count < 15)
            setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), count == 0)
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
        }, {
            setPagingBlocked(false)
            view?.findViewById<ProgressBar>(R.id.indeterminateBar)?.visibility = View.GONE
            if (context != null) {
                Toast.makeText(context, "Oops. Failed to load items.", Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_items, container, false)
    }

    /**
     * Removes the listener together with the view so that auth changes do not reach a fragment
     * that has no view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
    }

    /**
     * Acts only when a user is present: each such call builds a new repository and starts a load.
     * A sign-out does nothing here; onRefresh handles that case.
     */
    private fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        val extra = firebaseAuth.currentUser
        if (extra != null) {

            // The repository gets the list adapter and a count callback that shows the empty state
            // when the count is 0.
            itemsLoader = ItemRepository(FirebaseAuth.getInstance().currentUser!!.uid, itemsAdapter, {
                setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), it == 0)
            })

            // Loading initial data
            loadItems()
            // Reflects listOfItems at this moment; the count callbacks from loadItems and the
            // repository update it afterwards.
            setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), listOfItems.isEmpty())
        }
    }

    /**
     * A position of -1 means the item was not found, so nothing is replaced. After replacement the
     * list is re-sorted because edited fields can move the item in CatalogItem's ordering.
     */
    private fun replaceItemInList(item: CatalogItem, adapter: ProductAdapter?, pos: Int) {
        if (pos == -1) {
            return
        }
        adapter?.items?.set(pos, item)
        adapter?.items?.sort()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Returns null before sign-in, since itemsLoader is set only by onAuthStateChanged.
     */
    override fun getItemSearch(): ItemSearch? {
        return itemsLoader
    }

    override fun getSearchView(): MaterialSearchView? {
        return view?.findViewById(R.id.items_searchview)
    }

    override fun getToolbar(): Toolbar {
        // The cast throws if called while the fragment has no view, so it is only valid between
        // onViewCreated and onDestroyView.
        return view?.findViewById<View>(R.id.items_toolbar) as Toolbar
    }

    override fun createSearchErrorHandler(): () -> Unit {
        return {
            context?.let { ctx ->
                Toast.makeText(ctx, "Failed to search. Check connection.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The results are cast unchecked to a CatalogItem list, sorted, and shown through a new
     * adapter with fresh edit and delete handlers; itemsAdapter and its list are left as they are.
     */
    override fun createSearchResultHandler(): (Any?) -> Unit {
        return {
            val list = it as MutableList<CatalogItem>
            list.sort()
            searchAdapter = ProductAdapter(list, createEditHandler(), createDeleteHandler())
            getRecyclerView().adapter = searchAdapter
        }
    }

    /**
     * Does nothing to the lists until onViewCreated has set listOfItems. The empty state is always
     * shown, and the adapter is not notified here; the caller must notify it.
     */
    fun clearItems() {
        if (this::listOfItems.isInitialized) {
            // A full list means paging may have stopped on a short page, so it is re-opened: 20
            // items unblock paging, while 10 leave the current block in place.
            if (listOfItems.size >= 15) {
                setPagingBlocked(false)
            }
            itemsAdapter.items.clear()
            itemsLoader?.loadedKeys?.clear()
            // Clears the repository's key set and timestamp together with the list so that its
            // state matches the now-empty list.
            itemsLoader?.resetTimestamp()
        }
        setViewVisible(view?.findViewById<LinearLayout>(R.id.items_empty_state), true)
    }

    /**
     * Ignored before onViewCreated. On sign-out the list is cleared and redrawn; with a user still
     * signed in, it is cleared and reloaded from the first page.
     */
    override fun onRefresh(signedOut: Boolean) {
        if (this::listOfItems.isInitialized && this::itemsAdapter.isInitialized) {
            if (signedOut) {
                clearItems()
                itemsAdapter.notifyDataSetChanged()
            } else if (FirebaseAuth.getInstance().currentUser != null) {
                clearItems()
                loadItems()
            }
        }
    }

    /**
     * itemsAdapter must exist before the auth listener is added, because onAuthStateChanged passes
     * it to the repository.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listOfItems = mutableListOf()
        val editHandler = createEditHandler()
        val deleteHandler = createDeleteHandler()
        itemsAdapter = ProductAdapter(listOfItems, editHandler, deleteHandler)

        // The non-null assertion makes setup fail at once if the layout lacks recycler_items.
        requireView().findViewById<RecyclerView>(R.id.recycler_items)?.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ItemsFragment.context)
        }!!.adapter = itemsAdapter

        // The listener is registered on every onViewCreated and removed with the view.
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_items).addOnScrollListener(createScrollListener())

        requireView().findViewById<FloatingActionButton>(R.id.add_item_fab).setOnClickListener(createFabClickListener())
    }

    override fun getRecyclerAdapter(): RecyclerView.Adapter<*> {
        return itemsAdapter
    }

    /**
     * requireView throws when there is no view, as does getRecyclerView below.
     */
    override fun getFab(): FloatingActionButton {
        return requireView().findViewById(R.id.add_item_fab)
    }

    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(R.id.recycler_items)
    }
}
