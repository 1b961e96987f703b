/*
 * Helpers that drive the app's screens the way a user would, under Robolectric: starting
 * activities, signing in, switching tabs, reading and scrolling list rows, searching, typing,
 * tapping dialog buttons or text, and answering screens started for a result. Nearly every action
 * ends by idling the main looper, so work posted by the action has run before the test checks
 * anything. start records each controller in opened, and closeAll closes them in reverse order, so
 * a test should call closeAll when it ends. answer uses start to open the child screen it answers
 * for.
 */
package app.clients

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.velvilia.smartinvoice.AppStart
import com.velvilia.smartinvoice.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What a user does on these screens, in the app's own views. */
object Steps {
    /**
     * A getter, so each read asks FirebaseDatabase for its root reference again rather than
     * keeping one.
     */
    val db get() = FirebaseDatabase.getInstance().reference
    /**
     * Controllers from start, in the order they were started; closeAll empties it.
     */
    private val opened = ArrayList<ActivityController<*>>()

    fun <T : Activity> start(screen: Class<T>, intent: Intent? = null): T {
        // The controller is recorded before setup runs, so a screen whose setup throws is still
        // closed by closeAll.
        val screenController = Robolectric.buildActivity(screen, intent).also { opened.add(it) }.setup()
        // Runs work that the screen posted while starting, so the returned activity is settled.
        ShadowLooper.idleMainLooper()
        return screenController.get()
    }

    /** Closes the screens a test started, so none outlives it. */
    fun closeAll() {
        // The last screen started is closed first.
        opened.reversed().forEach { it.close() }
        opened.clear()
    }

    fun signIn(): String {
        // The returned task is not awaited; the next line reads currentUser straight away, and the
        // !! throws if no user is signed in by then.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("owner@shop.example", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** MainMenu started from the launcher, on the tab at [tab]; returns the menu and the tab's view. */
    fun openTab(tab: Int): Pair<Activity, View> {
        val menu = AppStart.launch()
        (menu.findViewById<TabLayout>(R.id.bottom_tab_layout).getChildAt(0) as ViewGroup).getChildAt(tab).performClick()
        // Lets the tab click's page switch finish before the page's view is read.
        ShadowLooper.idleMainLooper()
        // requireView throws IllegalStateException if the fragment returned for that position has
        // no view.
        return menu to (menu.findViewById<ViewPager>(R.id.viewpager_main).adapter as FragmentPagerAdapter).getItem(tab).requireView()
    }

    /**
     * The cast lets bindViewHolder take the holder without a known holder type.
     */
    @Suppress("UNCHECKED_CAST")
    fun RecyclerView.row(i: Int): View {
        val a = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The row is made and bound by hand, without layout, so rows outside the visible area can
        // be read too.
        return a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    /**
     * Reads the view with that id in every row, in adapter order; a row without that view ends in
     * a NullPointerException.
     */
    fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /** Scrolls to the bottom, where the next page loads; the row counts before and after. */
    fun RecyclerView.scrollToEnd(): List<Int> {
        val before = adapter!!.itemCount
        smoothScrollToPosition(before - 1)
        // Waits three seconds of looper time so the smooth scroll and any page it triggers finish;
        // for example, [15, 17] means the next page added two rows.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        return listOf(before, adapter!!.itemCount)
    }

    fun MaterialSearchView.submit(query: String) {
        // The search view's first child is taken to be its text field.
        val field = getChildAt(0) as EditText
        field.setText(query)
        // Acts as if the keyboard's search key were pressed, which runs the field's editor action
        // listener.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        ShadowLooper.idleMainLooper()
    }

    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun tapDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun confirm() = tapDialogButton(DialogInterface.BUTTON_POSITIVE)

    /** The screen [from] started for a result, run with [act], its result handed back to [from]. */
    fun <T : Activity> answer(from: Activity, screen: Class<T>, act: (T) -> Unit): T {
        // Takes the next recorded start-for-result from the parent's shadow; each call handles the
        // next pending one.
        val started = shadowOf(from).nextStartedActivityForResult
        val child = start(screen, started.intent)
        act(child)
        ShadowLooper.idleMainLooper()
        // Hands the child's result code and data to the parent, matched by the intent it was
        // started with.
        shadowOf(from).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        ShadowLooper.idleMainLooper()
        return child
    }

    /** Taps the view of [activity] that shows [text]. */
    fun tapText(activity: Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // single throws unless exactly one view shows that text.
        found.single().performClick()
        ShadowLooper.idleMainLooper()
    }
}
