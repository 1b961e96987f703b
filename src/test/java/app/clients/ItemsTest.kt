/*
 * Exercises the item catalogue on three screens: the Items tab of the main menu, and the new-item
 * and existing-items pages reached from an invoice editor. Each test signs in through Steps and
 * stocks catalogue entries under users/<uid>/items. It reads them back synchronously to check what
 * the screens stored. Dialogs, search views and pages that return results are driven through the
 * Steps helpers, and Steps.closeAll runs after every test.
 */
package app.clients

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.clients.Steps.answer
import app.clients.Steps.confirm
import app.clients.Steps.db
import app.clients.Steps.row
import app.clients.Steps.scrollToEnd
import app.clients.Steps.submit
import app.clients.Steps.tapText
import app.clients.Steps.texts
import app.clients.Steps.type
import app.invoice.CatalogItem
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.AddInvoiceItemActivity
import com.velvilia.smartinvoice.activities.InvoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    private val uid = Steps.signIn()

    @After
    fun closeScreens() = Steps.closeAll()

    /**
     * Items k1..kN are named Item 1..Item N, each with a lower-case search term; updated equals
     * the index, so kN is the newest and is listed first.
     */
    private fun stock(count: Int) = (1..count).forEach {
        db.child("users/$uid/items/k$it").setValue(CatalogItem().apply { itemKey = "k$it"; title = "Item $it"; searchTerm = "item $it"; rate = 1.0; updated = it.toLong() })
    }

    /**
     * Reads every stored item synchronously, in the database's child order.
     */
    private fun catalogue() = db.child("users/$uid/items").get().result.children.map { it.getValue(CatalogItem::class.java) as CatalogItem }

    private fun editor() = Steps.start(InvoiceActivity::class.java)

    /**
     * Names of the items the editor shows, skipping any child of the container that has no
     * item_name view.
     */
    private fun InvoiceActivity.itemNames() = findViewById<android.view.ViewGroup>(R.id.itemsContainer).let { c ->
        (0 until c.childCount).mapNotNull { c.getChildAt(it).findViewById<TextView>(R.id.item_name)?.text?.toString() }
    }

    @Test
    fun itemsTabPagesAddsEditsSearchesAndDeletesItems() {
        stock(16)
        val (_, tab) = Steps.openTab(1)
        val list = tab.findViewById<RecyclerView>(R.id.recycler_items)
        // With 16 items stocked, the tab is expected to give 15 and then 16 as it scrolls to the
        // end.
        assertEquals(listOf(15, 16), list.scrollToEnd())

        // the name is required
        tab.findViewById<View>(R.id.add_item_fab).performClick()
        // Confirming the empty form stores nothing and shows the name-missing toast.
        confirm()
        assertEquals(tab.context.getString(R.string.name_missing_text), ShadowToast.getTextOfLatestToast())
        tab.findViewById<View>(R.id.add_item_fab).performClick()
        // The dialog's root view, so every field of the form can be typed into.
        val form = ShadowDialog.getLatestDialog().findViewById<View>(R.id.editText1).rootView
        form.type(R.id.editText1, "Zeta")
        form.type(R.id.editText2, "3.5")
        form.type(R.id.editText3, "Blue")
        form.findViewById<CheckBox>(R.id.taxedCheckBox).isChecked = true
        confirm()
        val zeta = catalogue().single { it.title == "Zeta" }
        // The ticked taxed box is stored as taxable 1.
        assertEquals(listOf(3.5, "Blue", 1), listOf(zeta.rate, zeta.description, zeta.taxable))
        // The new item is the newest, so it heads the list.
        assertEquals("Zeta", list.texts(R.id.item_txtName)[0])

        // an item edited from the search results shows once, renamed, in the results and in the list
        tab.findViewById<Toolbar>(R.id.items_toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        tab.findViewById<MaterialSearchView>(R.id.items_searchview).submit("item 1")
        // The term item 1 matches Item 1 and Items 10 to 16; newest first, Item 1 comes last.
        assertEquals((16 downTo 10).map { "Item $it" } + "Item 1", list.texts(R.id.item_txtName))
        // Row 0 is Item 16, renamed through the edit dialog.
        list.row(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.editText1).rootView.type(R.id.editText1, "Item 16 large")
        confirm()
        assertEquals(listOf("Item 16 large") + (15 downTo 10).map { "Item $it" } + "Item 1", list.texts(R.id.item_txtName))
        tab.findViewById<MaterialSearchView>(R.id.items_searchview).closeSearch()
        // Out of search, the renamed item is the latest update and comes before Zeta and Item 15.
        assertEquals(listOf("Item 16 large", "Zeta", "Item 15"), list.texts(R.id.item_txtName).take(3))

        // Row 1 is Zeta; confirming the long-press prompt deletes it, leaving 16 of 17.
        list.row(1).performLongClick()
        confirm()
        assertEquals(16, list.adapter!!.itemCount)
        assertFalse(catalogue().any { it.title == "Zeta" })
    }

    @Test
    fun newItemPageAsksBeforeDiscardingThenReturnsTheItemToTheEditorAndTheCatalogue() {
        val editor = editor()
        tapText(editor, editor.getString(R.string.editor_add_item))
        answer(editor, AddInvoiceItemActivity::class.java) { screen ->
            screen.findViewById<View>(R.id.viewpager_addinvoiceitem).type(R.id.auto_invoice_item_name, "Nails")
            // With a name typed, back asks before discarding instead of finishing, and the
            // negative answer keeps the page for the next steps.
            screen.onBackPressed()
            assertFalse(screen.isFinishing)
            Steps.tapDialogButton(DialogInterface.BUTTON_NEGATIVE)

            screen.findViewById<View>(R.id.viewpager_addinvoiceitem).type(R.id.edittext_invoice_item_cost, "2.5")
            screen.findViewById<View>(R.id.viewpager_addinvoiceitem).type(R.id.edittext_invoice_item_quantity, "4")
            // The switch makes the item go to the catalogue as well as back to the editor.
            screen.findViewById<SwitchCompat>(R.id.switch_save_to_my_products).isChecked = true
            shadowOf(screen).clickMenuItem(R.id.action_add_invoice_item)
        }
        assertEquals(listOf("Nails"), editor.itemNames())
        assertEquals(listOf("Nails" to 2.5), catalogue().map { it.title to it.rate })
    }

    @Test
    fun existingItemsPagePagesSearchesAndReturnsTheSelectedItemsToTheEditor() {
        stock(16)
        val editor = editor()
        tapText(editor, editor.getString(R.string.editor_add_item))
        answer(editor, AddInvoiceItemActivity::class.java) { screen ->
            screen.findViewById<ViewPager2>(R.id.viewpager_addinvoiceitem).currentItem = 1
            ShadowLooper.idleMainLooper()
            val menu = screen.findViewById<Toolbar>(R.id.add_invoice_item_toolbar).menu
            assertEquals(listOf(false, true), listOf(R.id.action_add_invoice_item, R.id.action_search).map { menu.findItem(it).isVisible })
            val list = screen.findViewById<RecyclerView>(R.id.item_selection_listview)
            assertEquals(listOf(15, 16), list.scrollToEnd())

            menu.performIdentifierAction(R.id.action_search, 0)
            val search = screen.findViewById<MaterialSearchView>(R.id.items_selection_searchview)
            search.submit("item 1")
            // The search gives Item 16 down to Item 10 and then Item 1, so row 7 is Item 1.
            list.row(7).performClick()
            // Back first closes the search, not the page, and the selection is kept.
            screen.onBackPressed()
            assertFalse(search.isSearchOpen || screen.isFinishing)
            // Out of search, row 0 is Item 16, the newest.
            list.row(0).performClick()
            screen.findViewById<View>(R.id.return_button).performClick()
        }
        // Sorted, so only which items came back is checked, not their order.
        assertEquals(listOf("Item 1", "Item 16"), editor.itemNames().sorted())
    }
}
