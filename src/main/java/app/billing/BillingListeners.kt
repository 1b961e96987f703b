/*
 * Three single-method callback interfaces that SubscriptionActivity calls on screens: one when
 * billing and the account are ready, one after a sign-in change, one after a purchase.
 */
package app.billing

/** Told by SubscriptionActivity.notifyUserReady once the account record and billing are both ready. */
interface BillingRefreshListener {
    fun onBillingRefresh()
}

/**
 * A list screen told by SubscriptionActivity.notifyRefreshListeners to refresh after a sign-in or
 * sign-out: true clears and redraws the list, false loads it again for the signed-in user.
 */
interface RefreshListener {
    fun onRefresh(signedOut: Boolean)
}

/** Told by SubscriptionActivity.notifyPurchaseSuccess once a purchase has been recorded. */
interface PurchaseSuccessListener {
    fun onPurchaseSuccess()
}
