package app.invoice.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import app.adapter.SelectableItemsAdapter
import app.clients.SearchListFragment
import listeners.FragmentListener
import app.invoice.store.ItemRepository
import app.invoice.store.ItemSearch
import app.invoice.util.InvoicePreferences
import app.invoice.util.ReminderStore

import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import app.invoice.InvoiceItem
import app.invoice.CatalogItem
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.miguelcatalan.materialsearchview.MaterialSearchView

/**
 * A fragment containing the list of items that allows the user to
 * select which [InvoiceItem]s to return to the parent Activity.
 *
 */

class SelectItemFragment : SearchListFragment() {

    override fun getRecyclerAdapter(): RecyclerView.Adapter<*> = listAdapter!!

    private var listener: FragmentListener? = null
    private var settings: InvoicePreferences? = null
    private var tutorialStore: ReminderStore? = null
    private var repository: ItemRepository? = null

    private var listAdapter: SelectableItemsAdapter? = null
    private var emptyView: TextView? = null
    private var selectionBar: LinearLayout? = null
    private var selectButton: Button? = null
    private var totalView: TextView? = null
    private var selectedCount = 0
    private var isLoading = false
    private var footerView: View? = null

    private var mTracker: Tracker? = null
    private var searchAdapter: SelectableItemsAdapter? = null


    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.item_selection_listview)


    /**
     * The search view lives in the activity layout, not in this fragment's view.
     */
    override fun getSearchView(): MaterialSearchView? = requireActivity().findViewById(R.id.items_selection_searchview)

    override fun getItemSearch(): ItemSearch? = repository

    override fun getToolbar(): Toolbar = requireActivity().findViewById(R.id.add_invoice_item_toolbar)


    override fun getFab(): FloatingActionButton? = null


    private var items: MutableList<CatalogItem> = ArrayList()
    private val selectedItems = ArrayList<CatalogItem>()
    private var cachedItems: List<CatalogItem> = ArrayList()

    // View Flag for the tutorial screen feature.
    private val tutorialKey = "com.velvilia.TUTORIAL_ITEM_SELECTION"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement FragmentListener, otherwise attaching fails at once.
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("SELECTITEMFRAG", "onCreate() called")
        setHasOptionsMenu(true)
        settings = InvoicePreferences(requireContext())
        tutorialStore = ReminderStore(context)
        initTracker()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.fragment_item_select_list, container, false)
        return view
    }

    /**
     * ***********************************************************
     * Perform view initialization once the parent view has been
     * re-created.
     ***********************************************************
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    override fun onResume() {
        super.onResume()
        mTracker?.setScreenName("SelectItemFrag")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, every listener call made through ?. does nothing.
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Handle the back button click event.
        if (id == android.R.id.home) {
            activity?.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {

            // Don't call notifyDataSetChanged() if a search filter is active.
            val searchView = getSearchView()
            // Skips the refresh while a search is open, because the list is then showing
            // searchAdapter.
            if ((searchView == null || !searchView.isSearchOpen)) {
                Log.e("SELECTITEMFRAG", "SELECTITEMFRAG is Visible. Call notifyDataSetChanged() and update the ListView")
                // The adapter shows its own copy of the list, so that copy is the one sorted.
                @Suppress("UNCHECKED_CAST")
                val shown = listAdapter?.getItems() as MutableList<CatalogItem>?
                shown?.sort()
                listAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Loads items from the local data-store when the list view is scrolled to the end.
     */
    private val createScrollListener: RecyclerView.OnScrollListener
        private get() = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false only when the list cannot scroll further down,
                // that is, at the bottom.
                val isLoadMore = !recyclerView.canScrollVertically(1)
                // Paging needs a signed-in user, because the repository is built from the current
                // uid.
                if (isLoadMore && !isLoading && FirebaseAuth.getInstance().currentUser != null) {
                    loadItems()
                }
            }
        }

    private fun initTracker() { // Obtain the shared Tracker instance.
        // The application must be a GoogleAnalyticsApp, otherwise the cast throws.
        val application = activity?.application as GoogleAnalyticsApp
        mTracker = application.getTracker()
    }

    /**
     * Initializes the views of the fragment and starts loading the items.
     *
     * @param view The, default, root view of the invoice item fragment.
     */
    private fun initViews(view: View): View? {
        Log.e("SELECTITEMFRAG", "initViews() called")
        emptyView = view.findViewById(R.id.empty_itemselection_view)
        selectionBar = view.findViewById(R.id.selected_items_bar)
        // selectedCount is a field, so it survives view recreation and the bar is restored here.
        if (selectedCount > 0) {
            selectionBar?.visibility = View.VISIBLE
        }
        selectButton = view.findViewById(R.id.return_button)
        selectButton?.setOnClickListener(View.OnClickListener { returnSelectedItems() })
        totalView = view.findViewById(R.id.total_selected_items)
        totalView?.text = "Total Items Selected: $selectedCount"

        // Show the tutorial screen if the user has never seen it before.
        setupTutorial(view, null)
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        footerView = inflater.inflate(R.layout.item_load, this.view?.parent as? ViewGroup, false)
        if (listener != null) {
            items = listener?.catalogItems ?: ArrayList()
        }
        items.sort()
        // The adapter gets its own copy of the sorted list. selectedItems is shared by reference,
        // so both adapters see the same selection.
        listAdapter = SelectableItemsAdapter(ArrayList(items), ::selectedItemClicked)
        listAdapter!!.setSelectedItems(selectedItems)
        getRecyclerView()?.adapter = listAdapter

        // Create the presenter for the current Firebase user; count changes are not needed here.
        val uId = FirebaseAuth.getInstance().currentUser!!.uid
        // Must come after listAdapter is built, because the repository is bound to that adapter.
        // Until this runs, repository is null.
        repository = ItemRepository(uId, listAdapter!!, { })

        // Make the initial call to the FirestoreDataStore via the presenter.
        loadItems()
        getRecyclerView()?.addOnScrollListener(createScrollListener)
        return view
    }

    /**
     * Requests the next set of firestore documents for the selectable items.
     */
    private fun loadItems() {
        view?.findViewById<ProgressBar>(R.id.indeterminateBarSelectedItems)
                ?.visibility = View.VISIBLE;
        // Set before the request so scroll events during the load do not start a second one.
        isLoading = true
        repository?.loadItems(
            { onLoad() },
            { count ->
                onLoadSuccessful(count as Int)
                // Hands the adapter's full list to the host after each page, so initViews can
                // restore it from listener.catalogItems when the view is recreated.
                listener?.updateItems(listAdapter?.getItems())
            },
            { onLoadFailure() })
    }

    private fun onLoadSuccessful(count: Int) {
        // Stays true when a page returns fewer than 15 items, so the scroll listener never
        // requests again. For example, 15 returned leaves loading open, while 9 returned ends
        // paging.
        isLoading = count < 15
        view?.findViewById<ProgressBar>(R.id.indeterminateBarSelectedItems)?.visibility =
                View.GONE;
    }

    private fun onLoadFailure() {
        isLoading = false
        view?.findViewById<ProgressBar>(R.id.indeterminateBarSelectedItems)?.visibility =
                View.GONE;
        // A load may finish after detach, when context is null and no toast is shown.
        context?.let { ctx ->
            Toast.makeText(ctx, "Oops. Failed to load items.", Toast.LENGTH_LONG).show()
        }
    }

    private fun onLoad() {
        view?.findViewById<ProgressBar>(R.id.indeterminateBarSelectedItems)
                ?.visibility = View.VISIBLE;
    }

    /**
     * Passes the user selected items to the parent activity.
     */
    private fun returnSelectedItems() {
        Log.e("SELECTITEMFRAG", "returnSelectedItems() called")
        val selectedList = ArrayList<InvoiceItem>()
        for (item in selectedItems) {
            selectedList.add(InvoiceItem(item))
        }
        val result = Intent()
        // Each selected CatalogItem is wrapped as an InvoiceItem before it is returned to the
        // caller.
        result.putExtra(getString(R.string.extra_key_selected_items), selectedList)
        activity?.setResult(Activity.RESULT_OK, result)
        activity?.finish()
    }

    /**
     * If the item exists in the list then remove it.
     * Otherwise, add it to the list.
     *
     * @param item The clicked item.
     */
    private fun selectedItemClicked(item: CatalogItem) {
        // Toggles membership, using CatalogItem equality. selectedCount is kept equal to
        // selectedItems.size.
        if (!selectedItems.contains(item)) {
            selectedItems.add(item)
            selectedCount++
        } else {
            selectedItems.remove(item)
            selectedCount--
        }
        // Also set the selected items from the current search adapter.
        searchAdapter?.setSelectedItems(selectedItems)
        // Also set the selected items from the list adapter.
        listAdapter?.setSelectedItems(selectedItems)
        totalView?.text = "Total Items Selected: " + selectedCount
        if (selectedCount > 0) {
            selectionBar?.visibility = View.VISIBLE
        } else selectionBar?.visibility = View.GONE
    }

    /**
     * Initializes the tutorial screen if the user has never seen it before.
     *
     * @param mRootView The root view.
     */
    private fun setupTutorial(mRootView: View, container: ViewGroup?) {
        // A null result from tutorialStore counts as not shown, so the tutorial appears.
        if (tutorialStore?.wasShown(tutorialKey) != true) {
            // Hide the empty view.
            emptyView?.visibility = View.GONE
            val tutorialContainer: LinearLayout = mRootView.findViewById(R.id.tutorial_container)
            val tutorialView = LayoutInflater.from(context)
                .inflate(R.layout.item_tutorial, container, false)
            tutorialContainer.addView(tutorialView)
            // Hookup the button onclick listener.
            val btOk: Button = mRootView.findViewById(R.id.tutorial_ok)
            btOk.setOnClickListener {
                // Marking it done first means the tutorial is not shown again even if the view
                // goes away.
                tutorialStore?.markDone(tutorialKey)
                tutorialContainer.removeAllViews()
                emptyView?.visibility = View.VISIBLE
            }
        }
    }

    override fun createSearchErrorHandler(): () -> Unit {
        return {
            context?.let { ctx ->
                Toast.makeText(
                    ctx,
                    "Failed to search. Check connection.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    override fun createSearchResultHandler(): (Any?) -> Unit {
        return { result ->
            val list = result as ArrayList<CatalogItem>
            list.sort()
            searchAdapter = SelectableItemsAdapter(list, ::selectedItemClicked)
            // Also set the selected items from the current search adapter.
            searchAdapter?.setSelectedItems(selectedItems)
            // Also set the selected items from the list adapter.
            listAdapter?.setSelectedItems(selectedItems)
            // Swaps the visible list to the search results, while the adapter property still
            // reports listAdapter.
            getRecyclerView()?.adapter = searchAdapter
        }
    }


    override fun onBackPressed(): Boolean {
        val searchView:MaterialSearchView? = getSearchView()
        // Returns true to consume back while a search is open, so the first back press only closes
        // the search.
        if (searchView != null && searchView.isSearchOpen) {
            searchView.closeSearch()
            return true
        }
        return false
    }

}
