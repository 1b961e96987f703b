/*
 * Lets the user pick one of the signed-in user's clients, or create a new one, and hands the
 * choice back to the calling screen as a RESULT_OK extra under KEY_INVOICE_CLIENT. onCreate wires
 * the views, the result launcher and the back handler, then builds a ClientRepository that feeds
 * the adapter. onResume starts loading, and scrolling to the bottom of the list asks for more. The
 * isLoading flag is shared by paging and search: it blocks page requests while a load runs, after
 * a short page signals the end, and while the search view is open. Opening search parks the shown
 * rows in searchResults, and closing it puts them back.
 */
package com.velvilia.smartinvoice.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ClientsAdapter
import app.invoice.InvoiceClient
import app.invoice.store.ClientRepository
import app.invoice.util.ReminderStore
import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.miguelcatalan.materialsearchview.MaterialSearchView
import java.util.Calendar

class ClientSelectionActivity : AppCompatActivity() {
    private var database: DatabaseReference? = null
    private var userId: String? = null
    private var startTime: Long = 0

    private var toolbar: Toolbar? = null
    private lateinit var mListView: RecyclerView
    private var progressBar: ProgressBar? = null
    private var emptyStateText: TextView? = null
    private var addButton: FloatingActionButton? = null
    private lateinit var searchView: MaterialSearchView
    private lateinit var adapter: ClientsAdapter
    private lateinit var mTracker: Tracker
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>

    /**
     * Guards scroll-triggered paging: while true, reaching the bottom of the list does not call
     * loadClients(). It stays true after a page shorter than pageSize and while the search view is
     * open.
     */
    private var isLoading = false
    private var footerView: View? = null
    private var lastVisiblePosition = 0
    /**
     * A page that returns fewer than this many items is taken as the last one.
     */
    private val pageSize = 15
    /**
     * This list is handed to ClientsAdapter at creation, and hideEmptyView() reads its size.
     */
    private val clients: MutableList<InvoiceClient> = ArrayList()
    /**
     * Holds the rows that were on screen before search opened, so onSearchViewClosed() can restore
     * them.
     */
    private var searchResults: MutableList<InvoiceClient> = ArrayList()


    // Store and helpers
    private lateinit var clientsRepository: ClientRepository
    private lateinit var tutorialsUtil: ReminderStore

    private fun registerResultLauncher() {
        // registerForActivityResult must run before the activity reaches STARTED, which is why
        // onCreate calls this.
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            deliverResult(result)
        }
    }

    /**
     * A new client screen left without saving keeps this screen open. Otherwise returns RESULT_OK
     * and finishes this screen; if the child sent no data or the extra is not an InvoiceClient,
     * the caller receives a null client.
     */
    private fun deliverResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val returnIntent = Intent()
        var newClient: InvoiceClient? = null
        // On API 33 and later the typed getSerializableExtra overload is used. Older versions fall
        // back to the untyped call and a safe cast, so a wrong type yields null instead of
        // throwing.
        result.data?.let { takenData ->
            newClient = (if (android.os.Build.VERSION.SDK_INT >= 33)
                takenData.getSerializableExtra(getString(R.string.KEY_INVOICE_CLIENT), InvoiceClient::class.java)
             else
                 takenData.getSerializableExtra(getString(R.string.KEY_INVOICE_CLIENT)) as? InvoiceClient
            )
        }
        returnIntent.putExtra(resources.getString(R.string.KEY_INVOICE_CLIENT), newClient)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

     private fun loadCurrentUserId() {
        // Fills userId only once, and only from a signed-in user with a non-empty uid. With no
        // user it stays null, and loadClients() and onResume() then do nothing.
        if (TextUtils.isEmpty(userId)) {
            FirebaseAuth.getInstance().currentUser?.let { user ->
                if (user.uid.isNotEmpty()) userId = user.uid
            }
        }
    }

    private fun scheduleHideEmptyView() {
        // After 3000 ms the progress bar is hidden if the client list is still empty, so the
        // spinner does not stay up when there is nothing to show.
        Handler(Looper.getMainLooper()).postDelayed({ hideEmptyView() }, 3000)
    }

    private fun hideEmptyView() {
        if (clients.size == 0) {
            progressBar?.visibility = View.GONE
        }
    }

    private fun initSearchView() {
        Log.e("CLIENTSELECTION", "initSearchView() called")
        searchView = findViewById(R.id.client_selection_searchview)
        searchView.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                // Blank queries are ignored and leave the list as it is. A failed search says so.
                if (query.isNotBlank() && query.isNotEmpty()) {
                    clientsRepository.search(query, { results ->
                        adapter.setItems((results as List<*>).filterIsInstance<InvoiceClient>().toMutableList())
                        adapter.notifyDataSetChanged()
                    }, { Toast.makeText(this@ClientSelectionActivity, "Failed to search. Check connection.", Toast.LENGTH_LONG).show() })
                }
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                // Setting isLoading here stops scroll paging while search is open. The current
                // rows are added to searchResults and de-duplicated with distinct(), so repeated
                // open/close cycles do not pile up copies. The adapter is then emptied until a
                // query is submitted.
                isLoading = true
                addButton?.hide()
                searchResults.addAll(adapter.items.filterIsInstance<InvoiceClient>())
                searchResults = searchResults.distinct().toMutableList()
                adapter.items.clear()
                adapter.notifyDataSetChanged()
            }

            override fun onSearchViewClosed() {
                isLoading = false
                addButton?.show()
                // Puts back the rows saved when search opened and discards whatever the last query
                // showed. Clearing isLoading lets paging resume.
                adapter.setItems(searchResults)
                adapter.notifyDataSetChanged()
            }
        })
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.client_details_toolbar)
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        if(supportActionBar != null) supportActionBar.setDisplayHomeAsUpEnabled(true)
    }

    private fun initTracker() {
        mTracker = (application as GoogleAnalyticsApp).tracker
    }

    private fun initViews() {
        initSearchView()
        emptyStateText = findViewById(R.id.empty_text)
        showTutorialIfNeeded()
        addButton = findViewById<FloatingActionButton?>(R.id.addNewClient)
        progressBar = findViewById(R.id.indeterminateBar)

        val inflater = layoutInflater
        footerView = inflater.inflate(R.layout.footer_progressbar, null, false)
        mListView = findViewById(R.id.client_selection_listview)
        mListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Fires only when the list cannot scroll further down, no load is in flight, no
                // end-of-data marker is set, and a user is signed in.
                if (!recyclerView.canScrollVertically(1) && isLoading == false && FirebaseAuth.getInstance().currentUser != null) loadClients()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val currentVisiblePosition = layoutManager.findFirstVisibleItemPosition()

                //Show add button if scroll up and hide it when scroll down
                if (layoutManager.findFirstVisibleItemPosition() > lastVisiblePosition) addButton?.hide() else if (currentVisiblePosition < lastVisiblePosition) addButton?.show()
                lastVisiblePosition = currentVisiblePosition
            }
        })
        // Tapping a row returns that client straight to the caller.
        adapter = ClientsAdapter(clients) {client: InvoiceClient -> finishWithClient(client) }
        mListView.setAdapter(adapter)
    }

    private fun loadClients() {
        if (TextUtils.isEmpty(userId)) return
        // While search is open no pages are loaded, so fetched rows cannot mix with search
        // results.
        if (searchView.isSearchOpen) return
        isLoading = true
        clientsRepository.observeClients(
            { findViewById<ProgressBar?>(R.id.indeterminateBar)?.visibility = View.VISIBLE },
            { itemsCount ->
                isLoading = (itemsCount as Int) < pageSize
                findViewById<ProgressBar?>(R.id.indeterminateBar)?.visibility = View.GONE
            },
            {
                // On failure the flag is cleared, so a later scroll to the bottom retries.
                isLoading = false
                findViewById<ProgressBar?>(R.id.indeterminateBar)?.visibility = View.GONE
                Toast.makeText(this, "Oops. Failed to load clients.", Toast.LENGTH_LONG).show()
            }
        )
    }

    private fun finishWithClient(client: InvoiceClient) {
        mTracker.send(HitBuilders.EventBuilder().setCategory("Invoice").setAction("Add Client").build())
        val returnIntent = Intent()
        returnIntent.putExtra(resources.getString(R.string.KEY_INVOICE_CLIENT), client)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun initBackHandler() {
        onBackPressedDispatcher.addCallback(this@ClientSelectionActivity) {
            // Back first closes an open search, which restores the earlier rows. Otherwise the
            // screen finishes without setting a result, so the caller gets the default
            // RESULT_CANCELED.
            if (searchView.isSearchOpen) searchView.closeSearch() else finish()
        }
    }

    private fun showTutorialIfNeeded() {
        // The tutorial shows until its key is marked done. While it is shown, the empty-state text
        // is hidden so the two do not overlap.
        if (!tutorialsUtil.wasShown("com.velvilia.TUTORIAL_CLIENT_SELECTION")) {
            emptyStateText?.visibility= View.GONE
            val layout = findViewById<LinearLayout>(R.id.clients_list_layout)
            LayoutInflater.from(this).inflate(R.layout.tutorial_layout, layout, true)
            findViewById<Button>(R.id.got_it_button).setOnClickListener {
                dismissTutorial(layout, it)
            }
        }
    }

    private fun dismissTutorial(layout: LinearLayout, it: View) {
        // Marking the key makes later visits skip the tutorial. removeAllViews() clears every
        // child of clients_list_layout, not just the inflated tutorial.
        tutorialsUtil.markDone("com.velvilia.TUTORIAL_CLIENT_SELECTION")
        layout.removeAllViews()
        emptyStateText?.visibility= View.VISIBLE
    }

    /**
     * Order matters: tutorialsUtil must be set before initViews(), which reads it through
     * showTutorialIfNeeded(), and the repository is built last because it needs the adapter made
     * in initViews(). With no user signed in the repository gets an empty id and nothing loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_client)
        Log.e("CLIENTSELECTION", "onCreateView() called")
        database = FirebaseDatabase.getInstance().reference
        startTime = Calendar.getInstance().timeInMillis
        tutorialsUtil = ReminderStore(this@ClientSelectionActivity)
        initTracker()
        loadCurrentUserId()
        initToolbar()
        initViews()
        registerResultLauncher()
        initBackHandler()
        // Repository
        clientsRepository = ClientRepository(
            userId.orEmpty(),
            adapter,
            {}
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_searchview, menu)
        //set item in searcViewManger
        val item = menu.findItem(R.id.action_search)
        // The menu is created after onCreate, so the lateinit searchView is already set when the
        // search item is attached to it.
        searchView.setMenuItem(item)
        return super.onCreateOptionsMenu(menu)
    }

    fun onNewClientPressed(view: View) {
        val intent = Intent(this@ClientSelectionActivity, ClientDetailsActivity::class.java)
        // The requestCode extra tells ClientDetailsActivity to open in add mode. Its result comes
        // back through deliverResult().
        intent.putExtra(getString(R.string.requestCode), R.id.ACTION_ADD_CLIENT)
        activityResultLauncher.launch(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.e("CLIENTSELECTION", "onPause Called")
    }

    override fun onResume() {
        super.onResume()
        Log.e("CLIENTSELECTION", "onResume Called")
        // The first load happens here rather than in onCreate. Each resume with a known user
        // schedules the spinner timeout again and requests clients again.
        if (!TextUtils.isEmpty(userId)) {
            scheduleHideEmptyView()
            loadClients()
        }
        // The screen-view hit is sent on every resume, whether or not a user is signed in.
        mTracker.setScreenName("ClientSelectionActivity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

}
