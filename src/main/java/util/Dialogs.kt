/*
 * Wraps DialogHelper and CurrencyFormats as Kotlin extension and top-level functions, so callers
 * use a Context as the receiver. Every function forwards its arguments straight through and
 * returns what the helper returns.
 */
package util

import android.app.Dialog
import android.content.Context
import app.invoice.util.CurrencyFormats
import app.invoice.util.DialogHelper

/** Save/Discard prompts: the negative action comes before the positive one. */
fun Context.createDialog(
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    onNegative: () -> Unit,
    onPositive: () -> Unit,
): Dialog = DialogHelper.createDialog(this, title, message, positiveText, negativeText, onNegative, onPositive)

/** The positive button confirms; the negative one only closes the dialog. */
fun Context.createConfirmDialog(
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    onConfirm: () -> Unit,
): Dialog = DialogHelper.createDialog(this, title, message, positiveText, negativeText, null, onConfirm)

/**
 * Shows a toast with the receiver as its context.
 */
fun Context.showToast(message: String) = DialogHelper.showToast(this, message)

/**
 * Takes any Number, so integer and decimal amounts both reach the same formatter.
 */
fun formatCurrency(amount: Number): String = CurrencyFormats.formatCurrency(amount)
