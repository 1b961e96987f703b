/*
 * Shared search behaviour for list fragments: subclasses supply the toolbar, search view, list,
 * adapter and search source, and this class wires them together once the view is created. A
 * submitted query goes to the ItemSearch with a fresh result handler and error handler from the
 * subclass. Opening the search detaches the list's adapter and blocks paging. Closing it
 * reattaches the adapter from getRecyclerAdapter and unblocks paging. Back closes an open search
 * before anything else.
 */
package app.clients

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velvilia.smartinvoice.MainMenu
import com.velvilia.smartinvoice.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.miguelcatalan.materialsearchview.MaterialSearchView
import app.invoice.store.ItemSearch
import listeners.BackHandler
import app.invoice.util.InvoicePreferences
import app.invoice.util.ReminderStore

/**
 * Base for list screens with a search view. The list, FAB and empty view are hidden while
 * searching and restored on close.
 */
abstract class SearchListFragment : Fragment(), BackHandler,
    MaterialSearchView.SearchViewListener {
    private lateinit var searchHistory: InvoicePreferences
    private lateinit var preferenceStore: ReminderStore
    /**
     * True while the next page must not be loaded: while the search view is open, while a page
     * loads and after a short last page. Subclasses read it through isPagingBlocked().
     */
    private var pagingBlocked: Boolean = false

    /**
     * Called from onViewCreated and during the search setup, so it must return the view's toolbar
     * once the view exists.
     */
    abstract fun getToolbar(): Toolbar

    /**
     * When this returns null, no search is wired up and back is never consumed here.
     */
    abstract fun getSearchView(): MaterialSearchView?

    abstract fun getFab(): FloatingActionButton?

    protected open fun getEmptyView(): View? = null

    abstract fun getItemSearch(): ItemSearch?

    abstract fun getRecyclerView(): RecyclerView?

    abstract fun getRecyclerAdapter(): RecyclerView.Adapter<*>

    /**
     * A new handler is asked for on every submit and receives the search results untyped; the
     * subclass casts them.
     */
    abstract fun createSearchResultHandler(): (Any?) -> Unit

    abstract fun createSearchErrorHandler(): () -> Unit

    protected fun setPagingBlocked(pagingBlocked: Boolean) {
        this.pagingBlocked = pagingBlocked
    }

    override fun onSearchViewShown() {
        // The adapter is detached so search results can be handled separately. onSearchViewClosed
        // reattaches it from getRecyclerAdapter().
        pagingBlocked = true
        // Clear the adapter
        getRecyclerView()?.adapter = null
        // Hide the FAB
        getFab()?.hide()
        // Hide empty view
        getEmptyView()?.visibility = View.GONE
    }

    /**
     * Returns true only when back was consumed by closing an open search.
     */
    override fun onBackPressed(): Boolean {
        // Check if search is in progress
        val searchView = getSearchView()
        // If the searchView is open, then give it a chance to close the search
        if (searchView != null && searchView.isSearchOpen) {
            searchView.closeSearch()
            return true
        }

        // Search view is not open
        return false
    }

    override fun onSearchViewClosed() {
        // Restore UI
        pagingBlocked = false
        getFab()?.show()
        // Set the adapter again
        getRecyclerView()?.adapter = getRecyclerAdapter()
        // Restore empty view
        getEmptyView()?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchHistory = InvoicePreferences(requireContext())
        preferenceStore = ReminderStore(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar menu must be inflated first, because setupSearchView looks up action_search
        // in it.
        setupToolbar()
        setupSearchView()
    }

    private fun setupToolbar() {
        getToolbar().title = getString(R.string.app_name)
        (activity as AppCompatActivity).setSupportActionBar(getToolbar())
        getToolbar().inflateMenu(R.menu.menu_main)
    }

    private fun setupSearchView() {
        val searchView = getSearchView()
        searchView?.apply {
            setHint("Search")
            // Ties the search view to the action_search item of the menu that setupToolbar
            // inflated.
            setMenuItem(getToolbar().menu.findItem(R.id.action_search))
            setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // No live search; searching only happens on submit.
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Runs on the search view itself, inside apply, so its field loses focus
                    // before the search starts.
                    clearFocus()
                    // Blank or null queries are ignored, but the submit still counts as handled.
                    if (!query.isNullOrBlank() && query.isNotEmpty()) {
                        // When getItemSearch returns null, the submit is still consumed and
                        // nothing is searched.
                        getItemSearch()?.search(
                            query,
                            createSearchResultHandler(),
                            createSearchErrorHandler(),
                        )
                    }
                    return true
                }
            })

            // Makes this fragment receive onSearchViewShown and onSearchViewClosed.
            setOnSearchViewListener(this@SearchListFragment)
        }
    }

    /**
     * Null views are ignored; hiding uses GONE, so the view also gives up its layout space.
     */
    protected fun setViewVisible(view: View?, visible: Boolean) {
        if (visible) {
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.GONE
        }
    }

    protected fun isPagingBlocked() = pagingBlocked

    /**
     * Throws if the host activity is not a MainMenu.
     */
    protected fun getMainMenu(): MainMenu = activity as MainMenu
}
