/*
 * Fragment-hosted progress dialog. The message stored by setMessage is read only when
 * onCreateDialog builds the platform ProgressDialog, so it must be set before the dialog is shown.
 */
package com.velvilia.smartinvoice.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/** A spinner with a message, set before the dialog is shown. */
class ProgressDialog : DialogFragment() {
    private var message: String? = null

    fun setMessage(message: String?) {
        this.message = message
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        android.app.ProgressDialog(requireContext()).apply { setMessage(message) }
}
