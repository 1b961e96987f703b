/*
 * Shows a two-button dialog whose positive button opens this app's store listing, built from its
 * package name, through ACTION_VIEW; the negative button only closes it.
 */
package app.invoice.fragments

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import app.invoice.util.DialogHelper

/** Tells the user that a newer version is out, with the way to its store page. */
class UpdateDialog {
    companion object {
        fun show(activity: FragmentActivity) {
            DialogHelper.createDialog(
                activity, "Update available", "A newer version of the app is available.", "Update", "Later", null
            ) {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
                )
            }.show()
        }
    }
}
