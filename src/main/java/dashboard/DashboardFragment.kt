/*
 * Hosts the invoice and estimate lists in a two-page ViewPager2 with tabs. It feeds
 * SearchListFragment the FAB, recycler, adapter and search source of whichever list's page is
 * shown. The two list fragments are made once with this fragment and registered with MainMenu for
 * refresh and user-ready calls in onCreate. In onViewCreated they are handed to the pager adapter.
 * Search results replace the shown list's adapter with a copy holding the results.
 */
package dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.FragmentAdapter
import app.adapter.InvoiceSummaryAdapter
import app.clients.SearchListFragment
import app.clients.EstimatesFragment
import app.clients.InvoicesFragment
import app.invoice.InvoiceSummary
import app.invoice.store.ItemSearch
import app.invoice.util.DialogHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.velvilia.smartinvoice.R

/**
 * The Home tab: the invoice and estimate lists as two tabs, and a search of the list shown.
 */
class DashboardFragment : SearchListFragment() {
    /**
     * The same two instances go to MainMenu's listeners and to the pager adapter, so both act on
     * the lists shown.
     */
    private val invoicesFragment = InvoicesFragment.newInstance()
    private val estimatesFragment = EstimatesFragment.newInstance()

    /**
     * Page 1 is the estimates list because it is added second. With no view the answer is false,
     * so the invoice list is assumed.
     */
    private val showsEstimates: Boolean
        get() = view?.findViewById<ViewPager2>(R.id.viewpager_dashboard)?.currentItem == 1

    companion object {
        fun getInstance(): DashboardFragment = DashboardFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lists are told of sign-in, sign-out and billing as the other tabs are.
        getMainMenu().run {
            addRefreshListener(invoicesFragment)
            addRefreshListener(estimatesFragment)
            addUserReadyListener(invoicesFragment)
            addUserReadyListener(estimatesFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Let go of the toolbar as action bar before AppCompat refills its menu from the activity's
        // empty options menu, which would drop Search when this page is rebuilt.
        (activity as AppCompatActivity).setSupportActionBar(null)
        // Uses the child fragment manager and this fragment's lifecycle, so the list pages live
        // inside this fragment.
        val adapter = FragmentAdapter(childFragmentManager, lifecycle)
        adapter.addFragment(invoicesFragment, "Invoices")
        adapter.addFragment(estimatesFragment, "Estimates")
        val pager = view.findViewById<ViewPager2>(R.id.viewpager_dashboard)
        pager.adapter = adapter
        // Tab labels come from the titles given to addFragment, in the same order.
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.dashboard_tablayout), pager) { tab, position ->
            tab.text = adapter.getTitle(position)
        }.attach()
    }

    /**
     * Loads both lists again, as after a document was saved, and the Items and Clients tabs, to
     * which the editors may have added.
     */
    fun refreshDashboard() {
        getMainMenu().notifyRefreshListeners()
    }

    /**
     * Brings the invoice list to the front.
     */
    fun showDashboardHome() {
        // Page 0 is the invoice list; nothing happens before the view exists.
        view?.findViewById<ViewPager2>(R.id.viewpager_dashboard)?.currentItem = 0
    }

    /**
     * requireView throws if called before the view exists or after it is destroyed.
     */
    override fun getToolbar(): Toolbar = requireView().findViewById(R.id.dashboard_toolbar)

    override fun getSearchView(): MaterialSearchView? = view?.findViewById(R.id.dashboard_searchview)

    /**
     * Each of these getters reads the page shown at the moment of the call, so what is hidden,
     * searched and restored follows the tab that is current then.
     */
    override fun getFab(): FloatingActionButton? =
        if (showsEstimates) estimatesFragment.getFab() else invoicesFragment.getFab()

    override fun getItemSearch(): ItemSearch? =
        if (showsEstimates) estimatesFragment.getEstimateLoader() else invoicesFragment.invoiceRepo

    override fun getRecyclerView(): RecyclerView? =
        if (showsEstimates) estimatesFragment.getRecyclerView() else invoicesFragment.invoicesRecycler

    override fun getRecyclerAdapter(): RecyclerView.Adapter<*> =
        if (showsEstimates) estimatesFragment.getEstimatesAdapter() else invoicesFragment.recyclerAdapter

    /**
     * The results get a copy of the list's adapter, so a found row opens and deletes as in the list.
     */
    override fun createSearchResultHandler(): (Any?) -> Unit = { results ->
        @Suppress("UNCHECKED_CAST")
        getRecyclerView()?.adapter = (getRecyclerAdapter() as InvoiceSummaryAdapter)
            .copy(invoiceSummariesList = results as MutableList<InvoiceSummary>)
    }

    /**
     * The toast is skipped when the fragment is no longer attached.
     */
    override fun createSearchErrorHandler(): () -> Unit = {
        context?.let { DialogHelper.showToast(it, "Failed to search. Check connection.") }
    }
}
