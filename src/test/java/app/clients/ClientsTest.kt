/*
 * Robolectric tests of the client screens: the clients tab, client details with contact import,
 * the picker opened from the invoice editor, and editing the editor's chosen client. Clients are
 * seeded straight into the Firebase database under the signed-in user, and results are checked on
 * screen and by reading that path back. The Steps helpers start screens, answer an activity a
 * screen starts, confirm dialogs and scroll lists. closeAll after each test shuts whatever screens
 * were opened.
 */
package app.clients

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.clients.Steps.answer
import app.clients.Steps.confirm
import app.clients.Steps.db
import app.clients.Steps.row
import app.clients.Steps.scrollToEnd
import app.clients.Steps.submit
import app.clients.Steps.tapDialogButton
import app.clients.Steps.texts
import app.clients.Steps.type
import app.invoice.InvoiceClient
import com.google.firebase.auth.FirebaseAuth
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.ClientDetailsActivity
import com.velvilia.smartinvoice.activities.ClientSelectionActivity
import com.velvilia.smartinvoice.activities.InvoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * JUnit makes one instance per test, so signIn runs once for each test.
     */
    private val uid = Steps.signIn()

    @After
    fun closeScreens() = Steps.closeAll()

    /**
     * Client n gets key kn, a matching name and search term, and n as its updated value.
     */
    private fun clientele(count: Int) = (1..count).forEach {
        db.child("users/$uid/clients/k$it").setValue(InvoiceClient().apply { clientKey = "k$it"; fullName = "Client $it"; searchTerm = "client $it"; phone = "555 01$it"; updated = it.toLong() })
    }

    /**
     * Task.getResult throws on an unfinished task, so the database must already have completed
     * this read.
     */
    private fun stored() = db.child("users/$uid/clients").get().result.children.map { it.getValue(InvoiceClient::class.java) as InvoiceClient }

    private fun editor() = Steps.start(InvoiceActivity::class.java)

    private fun InvoiceActivity.client() = findViewById<TextView>(R.id.client_name).text.toString()

    /** The phone book's one contact, Ann, as the contacts provider answers the fields the import asks for. */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = MatrixCursor(columns).apply {
            addRow(columns!!.map { column ->
                when (uri.pathSegments[1]) { "emails" -> "ann@mail.example"; "postals" -> "1 Main St"; else -> mapOf("display_name" to "Ann Contact", "data1" to "555 0100")[column] ?: "7" }
            })
        }
        // Returning true marks the provider as loaded.
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        // Writes change nothing; the import only queries.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun clientsTabPagesAddsEditsCallsTextsSearchesAndDeletesClients() {
        // Sixteen clients, enough that the list's end has to be scrolled to.
        clientele(16)
        val (menu, tab) = Steps.openTab(2)
        val list = tab.findViewById<RecyclerView>(R.id.recycler_clients)
        assertEquals(listOf(15, 16), list.scrollToEnd())

        tab.findViewById<View>(R.id.add_client_fab).performClick()
        answer(menu, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.name_field, "Ann"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        // Row 1 after the add is Client 16, the one the phone edit lands on, as the stored check
        // below shows.
        list.row(1).performClick()
        answer(menu, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.phone_field, "555 0199"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        assertEquals(listOf("Client 16", "Ann", "Client 15"), list.texts(R.id.item_clientName).take(3))
        assertEquals("555 0199", stored().single { it.fullName == "Client 16" }.phone)
        // A new client gets its key when saved.
        assertNotNull(stored().single { it.fullName == "Ann" }.clientKey)

        // Row 0 is Client 16, whose phone is now 555 0199.
        list.row(0).findViewById<View>(R.id.item_dialButton).performClick()
        // Intent has no value equality, so the URI strings compare action and data.
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:555 0199")).toUri(0), shadowOf(menu).nextStartedActivity.toUri(0))
        list.row(0).findViewById<View>(R.id.item_smsButton).performClick()
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("sms:555 0199")).toUri(0), shadowOf(menu).nextStartedActivity.toUri(0))

        // a client edited from the search results shows once in them
        tab.findViewById<Toolbar>(R.id.clients_toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        // The term matches client 1 and client 10 to 16, 1 + 7 = 8.
        tab.findViewById<MaterialSearchView>(R.id.clients_searchview).submit("client 1")
        assertEquals(8, list.adapter!!.itemCount)
        list.row(0).performClick()
        answer(menu, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.email_field, "c@mail.example"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        assertEquals(8, list.adapter!!.itemCount)
        // Closing the search brings back the full list, where row 1 is the client added above.
        tab.findViewById<MaterialSearchView>(R.id.clients_searchview).closeSearch()

        list.row(1).performLongClick()
        // Answers the delete prompt.
        confirm()
        assertFalse("Ann" in list.texts(R.id.item_clientName) || stored().any { it.fullName == "Ann" })
    }

    @Test
    fun clientDetailsRequireANameAndImportAContact() {
        // Registered under the contacts authority, so the import's queries reach Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        // The screen type extra is keyed by a string resource and set to the add-client id.
        val details = Steps.start(ClientDetailsActivity::class.java, Intent().putExtra(RuntimeEnvironment.getApplication().getString(R.string.screenType), R.id.ACTION_ADD_CLIENT))
        // Saving with an empty name shows the name error and keeps the screen open.
        shadowOf(details).clickMenuItem(R.id.action_save_client)
        assertEquals(details.getString(R.string.error_client_name), details.findViewById<EditText>(R.id.name_field).error)
        assertFalse(details.isFinishing)

        details.findViewById<View>(R.id.button_clientdetails_import).performClick()
        // The import starts a picker for a result; the test answers it directly with a phones data
        // URI.
        val picker = shadowOf(details).nextStartedActivityForResult
        shadowOf(details).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")))
        shadowOf(details).clickMenuItem(R.id.action_save_client)
        // Lets the save reach the database before reading it.
        ShadowLooper.idleMainLooper()
        // single() also proves the imported client is the only one stored.
        val ann = stored().single()
        assertEquals(listOf("Ann Contact", "555 0100", "ann@mail.example", "1 Main St"), listOf(ann.fullName, ann.phone, ann.email, ann.address1))
    }

    @Test
    fun clientSelectionFromTheEditorPagesSearchesAndReturnsTheClientOrANewOne() {
        clientele(16)
        val editor = editor()
        editor.findViewById<View>(R.id.client_name).performClick()
        answer(editor, ClientSelectionActivity::class.java) { picker ->
            val list = picker.findViewById<RecyclerView>(R.id.client_selection_listview)
            assertEquals(listOf(15, 16), list.scrollToEnd())
            picker.findViewById<Toolbar>(R.id.client_details_toolbar).menu.performIdentifierAction(R.id.action_search, 0)
            picker.findViewById<MaterialSearchView>(R.id.client_selection_searchview).submit("client 12")
            // After the search the wanted client is row 0; its checkmark returns it to the editor.
            list.row(0).findViewById<View>(R.id.client_checkmark).performClick()
        }
        assertEquals("Client 12", editor.client())

        // With a client set, the name tap prompts: the negative button opens the picker, while
        // confirm opens the client's details.
        editor.findViewById<View>(R.id.client_name).performClick()
        tapDialogButton(DialogInterface.BUTTON_NEGATIVE)
        answer(editor, ClientSelectionActivity::class.java) { picker ->
            // a new client left unsaved keeps the picker open
            picker.findViewById<View>(R.id.addNewClient).performClick()
            // Backing out of details saves nothing.
            answer(picker, ClientDetailsActivity::class.java) { it.onBackPressedDispatcher.onBackPressed() }
            assertFalse(picker.isFinishing)
            picker.findViewById<View>(R.id.addNewClient).performClick()
            answer(picker, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.name_field, "Bea"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        }
        assertEquals("Bea", editor.client())
        // Counted rather than found, so a second write of the new client would fail.
        assertEquals(1, stored().count { it.fullName == "Bea" })
    }

    @Test
    fun clientSelectionWithNoUserSignedInShowsAnEmptyList() {
        clientele(1)
        // Signing out after seeding leaves the stored client in place; the picker must show none
        // of it.
        FirebaseAuth.getInstance().signOut()
        val picker = Steps.start(ClientSelectionActivity::class.java)
        assertEquals(0, picker.findViewById<RecyclerView>(R.id.client_selection_listview).adapter!!.itemCount)
    }

    @Test
    fun theEditorsClientIsEditedAndSaved() {
        clientele(1)
        val editor = editor()
        editor.findViewById<View>(R.id.client_name).performClick()
        answer(editor, ClientSelectionActivity::class.java) { it.findViewById<RecyclerView>(R.id.client_selection_listview).row(0).findViewById<View>(R.id.client_checkmark).performClick() }

        editor.findViewById<View>(R.id.client_name).performClick()
        // Confirming opens the chosen client's details for editing.
        confirm()
        answer(editor, ClientDetailsActivity::class.java) { it.window.decorView.type(R.id.name_field, "Client One"); shadowOf(it).clickMenuItem(R.id.action_save_client) }
        assertEquals("Client One", editor.client())
        // The rename replaces the one stored client rather than adding a second.
        assertEquals(listOf("Client One"), stored().map { it.fullName })
    }
}
