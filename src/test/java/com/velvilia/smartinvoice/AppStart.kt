/*
 * Starts the app's launcher activity the way the launcher would; other tests use launch() as their
 * start. As a test, it also prints what the first screen shows. launch() resolves the launcher
 * class from the manifest through the package manager, builds and resumes it, and idles the main
 * looper so posted work has run. show() walks the view tree depth first and prints only views that
 * are both shown and inside the visible area.
 */
package com.velvilia.smartinvoice

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app in its host, Robolectric, as Android starts it from the launcher, and prints what
 * the first screen shows. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = launch()
        println("${RuntimeEnvironment.getApplication().javaClass.simpleName} started ${activity.javaClass.simpleName}; the screen shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // Pages kept beside the current one are laid out off the screen.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        // A TextView prints its non-blank text, a RecyclerView its row count, and any other
        // non-group view its content description. A view matching none prints nothing, but its
        // children are still walked below.
        when {
            view is TextView && view.text.isNotBlank() -> println("  ${view.text}")
            // A RecyclerView whose parent is a ViewPager2 is the pager's own page holder, not a
            // list, so it is not printed as one.
            view is RecyclerView && view.parent !is ViewPager2 -> println("  [list: ${view.adapter?.itemCount ?: 0} rows]")
            view !is ViewGroup && view.contentDescription != null -> println("  [${view.contentDescription}]")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }

    companion object {
        /** The launcher activity of the app's manifest, started and settled. */
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, intent).setup().get()
            ShadowLooper.idleMainLooper()
            return activity
        }
    }
}
