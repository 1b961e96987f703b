/*
 * Base fragment that gives subclasses a view cache emptied when the view is destroyed, typed
 * access to the host MainMenu activity, and a retry dialog for failed subscription lookups.
 */
package app.invoice.fragments

import androidx.fragment.app.Fragment

import app.invoice.util.DialogHelper

import com.velvilia.smartinvoice.MainMenu

open class BaseFragment : Fragment() {
    var viewCache: MutableMap<Any, Any> = mutableMapOf()

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    open fun clearCache() {
        viewCache.clear()
    }

    /**
     * The cast fails if the fragment is detached or its host is not a MainMenu.
     */
    protected val mainMenu: MainMenu
        get() = activity as MainMenu

    /**
     * Does nothing while detached; "Retry" runs the given callback and "Contact Support" goes
     * through DialogHelper.
     */
    protected fun showRetryDialog(retry: () -> Unit) {
        context?.let {
            val dialog = DialogHelper.createDialog(
                context = it,
                title = "Purchase Issue",
                message = "We can't retrieve subscription details. Please ensure you have a stable internet connection and Google Play Services enabled. Check your connection and try again. If the problem persists, please contact our support team for further assistance.",
                positiveButtonText = "Retry",
                negativeButtonText = "Contact Support",
                onPositiveButtonClickListener = { retry() },
                onNegativeButtonClickListener = { context?.let { ctx -> DialogHelper.contactSupport(ctx) }}
            )
            // createDialog's result is nullable, so the dialog may not be shown at all.
            dialog?.show()
        }
    }
}
