package dialogs

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DarkModeDialogTest {
    @After
    fun followTheSystemAgain() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun theChoiceIsKeptWhereTheAppReadsItAndApplied() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = DarkModeDialog().also { it.show(activity.supportFragmentManager, null) }
        ShadowLooper.idleMainLooper()
        (dialog.dialog as AlertDialog).listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertEquals("ON", activity.getSharedPreferences("smart_invoice", Context.MODE_PRIVATE).getString("darkMode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(true, activity.intent.getBooleanExtra("darkMode", false))
    }
}
