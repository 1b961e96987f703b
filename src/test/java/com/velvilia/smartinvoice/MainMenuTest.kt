/*
 * Checks the launcher screen's five bottom tabs and the update prompt tied to it. The first test
 * reads the titles from each tab's custom view, then taps every tab. It checks that the pager
 * moved there and that the page's fragment shows a view only that page has. The second test writes
 * a version number into the database and expects an Update available dialog. It then destroys the
 * activity and expects a later write to bring up nothing.
 */
package com.velvilia.smartinvoice

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    @Test
    fun theLauncherShowsFiveTabsAndEachTapShowsItsScreen() {
        val menu = AppStart.launch() as MainMenu
        val tabs = menu.findViewById<TabLayout>(R.id.bottom_tab_layout)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.nav_title).text.toString() }
        assertEquals(listOf("Home", "Items", "Clients", "Reports", "Settings"), titles)

        // a view only each page has: the invoice list of Home, the lists, the report button, the account row
        val pages = listOf(R.id.recycler_invoices, R.id.recycler_items, R.id.recycler_clients, R.id.reports_button, R.id.linear_settings_account)
        val pager = menu.findViewById<ViewPager>(R.id.viewpager_main)
        // Walking from the last tab to the first means each tap moves away from the page the
        // previous tap chose.
        for (i in pages.indices.reversed()) {
            (tabs.getChildAt(0) as ViewGroup).getChildAt(i).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(i, pager.currentItem)
            // requireView throws unless the pager's fragment at i already has its view.
            val page = (pager.adapter as FragmentPagerAdapter).getItem(i).requireView()
            assertTrue("page $i", page.isShown && page.findViewById<View>(pages[i]).isShown)
        }
        // After the walk ends on Home, its dashboard tab strip must be visible.
        assertTrue(menu.findViewById<TabLayout>(R.id.dashboard_tablayout).isShown)
    }

    @Test
    fun aNewerVersionIsOfferedWhileHomeIsOpenAndNotAfterItIsLeft() {
        val menu = Robolectric.buildActivity(MainMenu::class.java).setup()
        val version = FirebaseDatabase.getInstance().reference.child("versions/android/version")
        // A written version the app takes as newer brings up a dialog titled Update available.
        version.setValue(200)
        ShadowLooper.idleMainLooper()
        assertEquals("Update available", shadowOf(ShadowDialog.getLatestDialog()).title)
        ShadowDialog.getLatestDialog().dismiss()

        // Destroying the activity must stop the version listener; otherwise writing 201 would show
        // a new dialog, and the latest one would be showing.
        menu.destroy()
        version.setValue(201)
        ShadowLooper.idleMainLooper()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
