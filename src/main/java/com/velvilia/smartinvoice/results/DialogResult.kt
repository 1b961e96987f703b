/*
 * Holds the outcome of a document action with an optional code and texts; only a failure that has
 * a message shows anything.
 */
package com.velvilia.smartinvoice.results

import android.content.Context
import app.invoice.util.DialogHelper

/**
 * How a document action ended. show() tells the user of a failure that carries a message: its
 * title, the message and the detail (such as a stack trace) below it.
 */
class DialogResult(
    private val context: Context,
    private val success: Boolean,
    val code: Int = 0,
    private val userMessageTitle: String? = null,
    private val userMessage: String? = null,
    private val userMessageDetail: String? = null,
) {
    fun isSuccess() = success

    fun show() {
        if (!success && userMessage != null) {
            // With message "Save failed" and detail "x", the text is "Save failed", a blank line,
            // then "x"; a null detail is dropped.
            DialogHelper.showMessage(context, listOfNotNull(userMessage, userMessageDetail).joinToString("\n\n"), userMessageTitle)
        }
    }
}
