/*
 * Stateless helpers callable from Java and Kotlin alike (@JvmStatic, with @JvmOverloads for the
 * optional title) for toasts, alert dialogs, the keyboard, and leaving the app for mail or
 * settings. createDialog only builds its dialog, and callers such as showPermissionDeniedDialog
 * and UpdateDialog call show() on it. The other helpers show what they build at once.
 */
package app.invoice.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.velvilia.smartinvoice.R

/**
 * Short messages, two-button dialogs and the ways out of the app (support mail, app settings).
 */
object DialogHelper {

    @JvmStatic
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** A message the user closes with OK. */
    @JvmStatic
    @JvmOverloads
    fun showMessage(context: Context, message: String, title: String? = null) {
        // The OK button has no listener, so it only dismisses; a null title leaves the dialog
        // without one.
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show()
    }

    /**
     * Each button closes the dialog after running its own action (none when null). The negative
     * action comes before the positive one.
     */
    @JvmStatic
    fun createDialog(
        context: Context,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String,
        onNegativeButtonClickListener: (() -> Unit)?,
        onPositiveButtonClickListener: (() -> Unit)?,
    ): Dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButtonText) { _, _ -> onPositiveButtonClickListener?.invoke() }
        .setNegativeButton(negativeButtonText) { _, _ -> onNegativeButtonClickListener?.invoke() }
        .create()

    /** Opens a mail to support, through the chooser so that a missing mail app fails softly. */
    @JvmStatic
    fun contactSupport(context: Context) {
        // Passing null as the chooser title leaves the platform's default heading.
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")), null))
    }

    /** Readies a page that has just come into view: the keyboard of the page before it is hidden. */
    @JvmStatic
    fun prepareView(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** For a permission the user has refused for good: the way to allow it is the app's settings. */
    @JvmStatic
    fun showPermissionDeniedDialog(activity: Activity) {
        // Settings is the positive button and calls openAppSettings; Cancel only closes the
        // dialog.
        createDialog(
            activity, "Permission denied",
            "This needs a permission you have turned down. You can allow it in the app's settings.",
            "Settings", "Cancel", null
        ) { openAppSettings(activity) }.show()
    }

    @JvmStatic
    fun openAppSettings(activity: Activity) {
        // The package-scheme Uri built from this app's package name opens this app's details
        // screen, where its permissions can be changed.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
