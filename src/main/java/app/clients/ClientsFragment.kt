/*
 * Shows the signed-in user's clients in a paged list, with add, edit, delete, call, SMS and
 * search. An auth listener registered in onViewCreated creates a ClientRepository for the current
 * user and starts the first fetch. Scrolling to the bottom fetches more pages, and the
 * paging-blocked flag stops requests from overlapping. Add and edit open ClientDetailsActivity and
 * merge the returned client into the main and search adapters in onActivityResult. Delete confirms
 * in a dialog, then calls the repository. onViewCreated must run before the listener fires,
 * because onAuthStateChanged uses clientsAdapter and listOfClients.
 */
package app.clients

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClientAdapter
import app.billing.RefreshListener
import app.invoice.InvoiceClient
import app.invoice.store.ClientRepository
import app.invoice.store.ItemSearch
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.ClientDetailsActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.miguelcatalan.materialsearchview.MaterialSearchView

class ClientsFragment : SearchListFragment(), RefreshListener {
    private lateinit var clientsAdapter: ClientAdapter
    /**
     * Stays null until onViewCreated and is passed to the main adapter's constructor. onRefresh
     * treats a non-null value as meaning the view has been set up.
     */
    private var listOfClients: MutableList<InvoiceClient>? = null
    private var searchAdapter: ClientAdapter? = null
    /**
     * Stays null until a signed-in user is seen, so every null-safe call on it before then does
     * nothing.
     */
    private var clientsPager: ClientRepository? = null
    private val authListener = FirebaseAuth.AuthStateListener { onAuthStateChanged(it) }
    /**
     * These getters look the view up on every access and return null once the view is gone, so
     * late callbacks that use them do nothing.
     */
    private val clients_empty_state: View? get() = view?.findViewById(R.id.clients_empty_state)
    private val add_client_fab: FloatingActionButton? get() = view?.findViewById(R.id.add_client_fab)
    private val indeterminateBar: View? get() = view?.findViewById(R.id.indeterminateBar)
    private val recycler_clients: RecyclerView? get() = view?.findViewById(R.id.recycler_clients)

    private fun openAddClientScreen() {
        context?.let {
            val intent = Intent(context, ClientDetailsActivity::class.java)
            intent.putExtra(getString(R.string.screenType), R.id.ACTION_ADD_CLIENT)
            // onActivityResult handles request code 6001 as a newly added client.
            startActivityForResult(intent, 6001)
        }
    }

    private fun createFabClickListener(): (View) -> Unit {
        return {
            openAddClientScreen()
        }
    }

    private fun createDeleteClientHandler(): (InvoiceClient) -> Unit {
        // The label lets the missing-context return leave only this handler, with no dialog shown.
        return delete@{ client ->
            val context = context ?: return@delete
            AlertDialog.Builder(context, R.style.AlertDialogTheme)
                    .apply {
                        setTitle(R.string.delDialogTitle)
                        setMessage(R.string.delDialogMsg)
                        setPositiveButton(R.string.yes) { _, _ ->
                            clientsPager?.removeClient(
                                    client,
                                    {
                                        // On success the client comes out of both the adapter
                                        // items and the repository's clientKeys so the two stay in
                                        // step. Then the list is re-sorted and redrawn, and the
                                        // empty state is updated.
                                        clientsAdapter.items.remove(client)
                                        clientsPager?.clientKeys?.remove(client.getClientKey())
                                        clientsAdapter.items.sort()
                                        clientsAdapter.notifyDataSetChanged()
                                        setViewVisible(clients_empty_state, clientsAdapter.items.size == 0)
                                    },
                                    {
                                        // The failure callback can arrive after the fragment is
                                        // detached, so context is checked before toasting.
                                        if (this@ClientsFragment.context != null) Toast.makeText(this@ClientsFragment.context, "Failed to delete client. Check connection.", Toast.LENGTH_LONG).show()
                                    }
                            )
                        }
                        setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    }
                    .create()
                    .show()
        }
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the bottom is reached. The next page is
                // requested only if paging is not blocked and a user is signed in.
                if (recyclerView.canScrollVertically(1).not()
                        && isPagingBlocked().not()
                        && FirebaseAuth.getInstance().currentUser != null) {
                    fetchClients()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling down (dy > 0) hides the FAB and scrolling up shows it. The visibility
                // checks avoid calling hide or show again when it is already in that state.
                if (dy > 0 && add_client_fab?.visibility == View.VISIBLE) {
                    add_client_fab?.hide()
                } else if (dy < 0 && add_client_fab?.visibility != View.VISIBLE) {
                    add_client_fab?.show()
                }
            }
        }
    }

    private fun createEditClientHandler(): (InvoiceClient) -> Unit {
        return { client ->
            val intent = Intent(context, ClientDetailsActivity::class.java)
            intent.putExtra(getString(R.string.client), client)
            intent.putExtra(getString(R.string.screenType), R.id.ACTION_UPDATE_CLIENT)
            // onActivityResult handles request code 6002 as an update to an existing client.
            startActivityForResult(intent, 6002)
        }
    }

    private fun createCallClientHandler(): (String) -> Unit {
        return {
            try {
                // The raw string goes straight into a tel: URI. ACTION_DIAL only opens the dialer
                // with the number filled in, and a failure to start it is caught and shown as a
                // toast.
                val uri = Uri.parse("tel:$it")
                val intent = Intent(Intent.ACTION_DIAL, uri)
                startActivity(intent)
            } catch (e: Exception) {
                context?.let { Toast.makeText(it, getString(R.string.failedToFindDialingApp), Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun createSmsClientHandler(): (String) -> Unit {
        return {
            try {
                // The string is parsed as a Uri and its text form is placed after "sms:". Failures
                // reuse the dialing-app error message.
                val uri = Uri.parse(it)
                val intent = android.content.Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("sms:$uri")
                startActivity(intent)
            } catch (e: Exception) {
                if (this@ClientsFragment.context != null) Toast.makeText(this@ClientsFragment.context, getString(R.string.failedToFindDialingApp), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun fetchClients() {
        // Paging is blocked before the request so scroll events during the load cannot start a
        // second fetch.
        setPagingBlocked(true)
        // The callbacks are start (show the progress bar), count and failure. A count below 15
        // means a short last page and keeps paging blocked: 15 unblocks it, 7 keeps it blocked. A
        // count of 0 shows the empty state. Failure unblocks paging so the user can retry by
        // scrolling.
        clientsPager?.observeClients(
                { indeterminateBar?.visibility = View.VISIBLE },
                { count: Int ->
                    setPagingBlocked(count < 15)
                    setViewVisible(clients_empty_state, count == 0)
                    indeterminateBar?.visibility = View.GONE
                },
                {
                    setPagingBlocked(false)
                    indeterminateBar?.visibility = View.GONE
                    if (this@ClientsFragment.context != null) Toast.makeText(this@ClientsFragment.context, "Oops. Failed to load clients.", Toast.LENGTH_LONG).show()
                }
        )
    }

    private fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        // Passed to the repository so it can toggle the empty state with its own counts.
        val isEmpty: (Int) -> Unit = { setViewVisible(clients_empty_state, it == 0) }
        if (firebaseAuth.currentUser != null) {
            // A new repository keyed by the user's uid is built on each auth event with a user,
            // and it replaces any earlier one.
            clientsPager = ClientRepository(FirebaseAuth.getInstance().currentUser!!.uid, clientsAdapter, isEmpty)
            fetchClients()
        }
        // This runs whether or not a user is signed in. The `!!` relies on onViewCreated having
        // set listOfClients.
        setViewVisible(clients_empty_state, listOfClients!!.isEmpty())
    }

    /**
     * Search is served by the repository, so it is null before sign-in.
     */
    override fun getItemSearch(): ItemSearch? = clientsPager

    override fun getSearchView(): MaterialSearchView? {
        return view?.findViewById(R.id.clients_searchview)
    }

    override fun getToolbar(): Toolbar {
        // The cast requires the view to exist.
        return view?.findViewById<View>(R.id.clients_toolbar) as Toolbar
    }

    override fun createSearchErrorHandler(): () -> Unit {
        return {
            if (context != null) Toast.makeText(context, "Failed to search. Check connection.", Toast.LENGTH_LONG).show()
        }
    }

    override fun createSearchResultHandler(): (Any?) -> Unit {
        return {
            // The result is cast to a client list and reversed in place before display.
            val clients = (it as MutableList<InvoiceClient>).apply { reverse() }
            // The search adapter gets the same handlers as the main one, so edit, delete, call and
            // SMS work from search results. Setting it on the recycler replaces the main adapter.
            searchAdapter = ClientAdapter(
                    clients,
                    createEditClientHandler(),
                    createDeleteClientHandler(),
                    createCallClientHandler(),
                    createSmsClientHandler()
            )
            getRecyclerView().adapter = searchAdapter
        }
    }

    /**
     * Clears the adapter items, the repository's keys and its last-updated marker so the next
     * fetch starts from the beginning. It does not redraw; callers either notify the adapter or
     * fetch again.
     */
    fun resetClients() {
        listOfClients?.let {
            // Paging is unblocked only when the list held a full page or more. A shorter list
            // leaves isPagingBlocked as it was.
            if (it.size >= 15) setPagingBlocked(false)
            clientsAdapter.items.clear()
            clientsPager?.clientKeys?.clear()
            clientsPager?.resetLastUpdated()
        }
    }

    override fun onRefresh(signedOut: Boolean) {
        // With signedOut the list is only emptied and redrawn, not refetched. The other path
        // refetches only once the view and adapter exist and a user is signed in.
        if (signedOut && this::clientsAdapter.isInitialized) {
            resetClients()
            clientsAdapter.notifyDataSetChanged()
        } else if (FirebaseAuth.getInstance().currentUser != null && listOfClients != null && this::clientsAdapter.isInitialized) {
            resetClients()
            fetchClients()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A result counts only with RESULT_OK and data. The client is read from the
                // clientDetails extra.
                val client = data.getSerializableExtra(getString(R.string.clientDetails)) as InvoiceClient
                when (requestCode) {
                    6001 -> {
                        clientsAdapter.items.add(client)
                        clientsPager?.clientKeys?.add(client.getClientKey())
                    }
                    6002 -> {
                        // The lookup relies on InvoiceClient equality. If the client is not loaded
                        // (-1), the main list is left unchanged, and the search list is treated
                        // the same way.
                        val clientPosition = clientsAdapter.items.indexOf(client)
                        if (clientPosition != -1) {
                            clientsAdapter.items[clientPosition] = client
                            clientsAdapter.items[clientPosition] = client
                        }
                        searchAdapter?.items?.indexOf(client)?.let { searchedClientPosition ->
                            if (searchedClientPosition != -1) searchAdapter?.items?.set(searchedClientPosition, client)
                        }
                    }
                    else -> super.onActivityResult(requestCode, resultCode, data)
                }
                // After any accepted result, the empty state is updated and the list scrolls to
                // the top. Both lists are re-sorted by InvoiceClient's natural order and redrawn.
                setViewVisible(clients_empty_state, clientsAdapter.items.size == 0)
                getRecyclerView().scrollToPosition(0)
                clientsAdapter.items.sort()
                searchAdapter?.items?.sort()
                clientsAdapter.notifyDataSetChanged()
                searchAdapter?.notifyDataSetChanged()
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clients, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registration in onViewCreated so the listener does not fire while no view
        // exists.
        FirebaseAuth.getInstance().removeAuthStateListener(authListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh list and adapter are made for each view, so nothing loaded for an earlier view
        // carries over.
        listOfClients = mutableListOf()
        clientsAdapter = ClientAdapter(
                listOfClients!!,
                createEditClientHandler(),
                createDeleteClientHandler(),
                createCallClientHandler(),
                createSmsClientHandler()
        )
        recycler_clients?.setHasFixedSize(true)
        recycler_clients?.layoutManager = LinearLayoutManager(context)
        recycler_clients?.adapter = clientsAdapter
        // The listener is added only after the adapter exists, because Firebase calls it with the
        // current auth state once it is registered.
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        recycler_clients?.addOnScrollListener(createScrollListener())
        add_client_fab?.apply {
            setOnClickListener(createFabClickListener())
        }
    }

    override fun getRecyclerAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder> = clientsAdapter

    override fun getFab(): FloatingActionButton? {
        return add_client_fab
    }

    override fun getRecyclerView(): RecyclerView {
        // Requires the view to exist.
        return recycler_clients!!
    }

    companion object {
        fun newInstance() = ClientsFragment()
    }

}
