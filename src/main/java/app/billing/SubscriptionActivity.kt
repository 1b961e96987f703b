/*
 * Links Google sign-in to Firebase Auth, keeps a per-user "metadata" record in the Realtime
 * Database, and sells subscriptions through Play Billing, as a base activity for screens that need
 * an entitled user. onCreate builds the Google client, connects the BillingClient and registers an
 * auth listener. Once a user exists, the metadata listener loads or creates AccountInfo. The ready
 * listeners run only when both billingReady and metadataLoaded are true, from whichever callback
 * arrives second. Finished purchases come back through onPurchasesUpdated and are acknowledged,
 * then written under "metadata/<uid>" and "subscriptions/<uid>", and the purchase-success
 * listeners run after that. Entitlement checks block on Play purchase queries.
 */
package app.billing

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.velvilia.smartinvoice.R
import com.velvilia.smartinvoice.activities.EmailLoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import app.invoice.AccountInfo
import app.invoice.PurchaseInfo
import app.invoice.util.DialogHelper
import app.invoice.util.ViewAnimations
import kotlinx.coroutines.runBlocking

/**
 * onCreate registers the activity as its own BillingRefreshListener, so onBillingRefresh redraws
 * the account card whenever user data and billing are both ready.
 */
abstract class SubscriptionActivity : BaseActivity(),
    PurchasesUpdatedListener,BillingRefreshListener {
    /**
     * Built once with the activity and reused, so that signOut removes exactly the instance that
     * attachMetadataListener added for the same uid.
     */
    private val metadataListener: ValueEventListener = createMetadataListener()
    private fun createMetadataListener(): ValueEventListener {
        return object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Runs for the first value of metadata/<uid> and again after every change,
                // including the activity's own writes such as lastOnline, invoiceLimit and sku.
                val accountInfo: AccountInfo?
                if (dataSnapshot.exists()) {
                    accountInfo = dataSnapshot.getValue(AccountInfo::class.java)
                    this@SubscriptionActivity
                        .accountInfo = accountInfo
                    // Written once the record is known to exist, so a new account's is still created
                    if (!metadataLoaded) updateLastOnline()
                    this@SubscriptionActivity
                        .metadataLoaded = true
                } else if (!metadataLoaded) {
                    // Made for an account that has none; one removed while loaded (data deleted) stays gone
                    this@SubscriptionActivity
                        .createMetadata()
                }
                // The ready listeners run on every data change once billing is connected, not only
                // the first one, so later AccountInfo changes, for example after a purchase, reach
                // them too.
                if (this@SubscriptionActivity
                        .billingReady
                ) {
                    this@SubscriptionActivity
                        .notifyUserReady()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }
    }

    companion object
    {
        // handlePurchase records a purchase only if its first product id is in this list, and
        // hasActiveSubscription counts only purchases that contain one of these ids.
        val subscriptionSkus = arrayOf(
            "plus_monthly_sub",
            "plus_yearly_sub",
            "premium_monthly_sub",
            "premium_yearly_sub",
            "premium_monthly_sub_trial",
            "premium_monthly_sub_14day_promo",
            "premium_annual_sub_30_off_promo",
            "smart_invoice_pro_upgrade"
        )

    }

    /**
     * Set true only by onBillingSetupFinished with an OK result; nothing here sets it back to
     * false.
     */
    var billingReady=false
    /**
     * True after the first existing metadata snapshot. signOut resets it, so the next user's first
     * load writes lastOnline again and a missing record can be created.
     */
    var metadataLoaded=false
    /**
     * Prevents a second addValueEventListener on the same record; signOut clears it after removing
     * the listener.
     */
    private var metadataListenerAttached=false
    /**
     * Assigned in setupBillingClient during onCreate; getActiveSku and hasActiveSubscription check
     * isInitialized and isReady before using it.
     */
    protected lateinit var billingClient : BillingClient
    /**
     * onCreate adds this activity itself, so notifyUserReady always includes its own
     * onBillingRefresh.
     */
    private val userReadyListeners = mutableListOf<BillingRefreshListener>()
    private val refreshListeners=mutableListOf<RefreshListener>()
    private val purchaseSuccessListeners=mutableListOf<PurchaseSuccessListener>()
    lateinit var authStateListener: FirebaseAuth.AuthStateListener

    lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Refresh listeners run only when a caller invokes this; signedOut is passed through
     * unchanged.
     */
    fun notifyRefreshListeners(signedOut:Boolean=false)
    {
        refreshListeners.forEach { l->l.onRefresh(signedOut) }
    }

    fun notifyPurchaseSuccess()
    {
        // A copy, since the screens told here unregister themselves as they close.
        purchaseSuccessListeners.toList().forEach { l->l.onPurchaseSuccess() }
    }

    /**
     * Called from the metadata listener and from billing setup, whichever finds the other
     * condition already met, and again on each later metadata change.
     */
    fun notifyUserReady()
    {
        userReadyListeners.forEach { l->l.onBillingRefresh() }
    }

    /**
     * Every id is queried as a SUBS product. Success needs an OK code and at least one match; an
     * OK result with an empty list still goes to onFailure.
     */
    fun queryProductDetails(
        productIdList: List<String>,
        onSuccess: (List<ProductDetails>) -> Unit,    // If we're successful in finding product details
        onFailure: () -> Unit   // If we're not successful in finding product details
    ) {

        val products = mutableListOf<QueryProductDetailsParams.Product>()
        productIdList.forEach { productId ->
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()

            )
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build()
        ) { billingResult, productDetailList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailList.isNotEmpty()) {
                onSuccess(productDetailList)

            } else {
                // The Play debug message goes to the Crashlytics log before the failure callback
                // runs.
                Firebase.crashlytics.log(billingResult.debugMessage)
                onFailure()
            }
        }

    }

    /**
     * Purchases are handled only for an OK result with a non-empty list; every other response code
     * leaves state unchanged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && list != null && list.isNotEmpty()
        ) {
            for (purchase in list) {
                handlePurchase(purchase)
            }
        }
        else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        }
    }

    fun addRefreshListener(l:RefreshListener)
    {
        refreshListeners.add(l)
    }

    fun addPurchaseSuccessListener(l:PurchaseSuccessListener)
    {
        purchaseSuccessListeners.add(l)
    }

    fun removePurchaseSuccessListener(l:PurchaseSuccessListener)
    {
        purchaseSuccessListeners.remove(l)
    }

    fun addUserReadyListener(l : BillingRefreshListener)
    {
        userReadyListeners.add(l)
    }

    /**
     * Only the first product id of the purchase is looked at. Pending purchases and ids not in
     * subscriptionSkus are skipped, and nothing happens without a signed-in Firebase user.
     */
    private fun handlePurchase(purchase: Purchase) {
        val sku = purchase.products.first()
        if(subscriptionSkus.contains(sku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            val user=FirebaseAuth.getInstance().currentUser
            if(user!=null)
            {
               user.uid?.let {
                   uid->
                   acknowledgePurchase(purchase)

                   val d = FirebaseDatabase.getInstance().reference.child("metadata").child(uid)

                   // Plus plans get a limit of 75 and a reset date 1000*60*60*24*364 =
                   // 31,449,600,000 ms (364 days) ahead; every other listed id gets the large
                   // limit.
                   if(sku == "plus_monthly_sub" || sku == "plus_yearly_sub") {
                       d.child("invoiceLimit").setValue(75)
                       d.child("plusPlanResetDate")
                           .setValue(System.currentTimeMillis() + (1000L*60*60*24*364))
                   }else	d.child("invoiceLimit").setValue(999999999)

                   // These writes to metadata/<uid> trigger metadataListener, which replaces
                   // accountInfo and notifies the ready listeners.
                   d.child("sku").setValue(sku)
                   // setValue replaces the whole node, so only the latest recorded purchase is
                   // kept for each uid.
                   val ref = FirebaseDatabase.getInstance().reference.child("subscriptions").child(uid)
                   val purchaseInfo=PurchaseInfo()
                   purchaseInfo.orderId=purchase.orderId
                   purchaseInfo.sku=sku
                   purchaseInfo.purchaseTime=purchase.purchaseTime
                   purchaseInfo.isAutoRenewing=purchase.isAutoRenewing()
                   ref.setValue(purchaseInfo)
                       .addOnSuccessListener {
                           DialogHelper.showMessage(this@SubscriptionActivity,"Successfully Added Subscription")
                           notifyPurchaseSuccess()
                       }
                       .addOnFailureListener {
                           DialogHelper.showMessage(this@SubscriptionActivity	,"Failed to Add Subscription")
                       }

               }
            }
        }
    }

    /**
     * Uses the token of the first subscription offer. The result comes back through
     * onPurchasesUpdated, because setupBillingClient set this activity as the client's listener.
     */
    fun launchBillingFlow(productDetails:ProductDetails)
    {
        var offerToken=""
        productDetails.subscriptionOfferDetails?.get(0)?.let { o ->
            offerToken=o.offerToken
        }

        val selectedOfferToken = offerToken
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setOfferToken(selectedOfferToken)
                .setProductDetails(productDetails)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()


        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Registers the listener once per activity instance. Firebase calls it when it is added and on
     * each sign-in change; with no user it starts a silent Google sign-in instead of showing the
     * card at once.
     */
    private fun listenForAuthChanges() {

        if(!this::authStateListener.isInitialized) {

            authStateListener = FirebaseAuth.AuthStateListener { auth ->
                if (auth.currentUser != null) {
                    currentUser = auth.currentUser
                    if (!metadataListenerAttached)
                        attachMetadataListener()


                    updateUiForUser(currentUser)
                } else {

                    signInSilently()
                }
            }

            FirebaseAuth.getInstance().addAuthStateListener(authStateListener)
        }
    }

    /**
     * Attaches to metadata/<uid> of currentUser; without a uid it does nothing and the flag stays
     * false, so a later auth callback can try again.
     */
    private fun attachMetadataListener() {
        if (!metadataListenerAttached) {
            currentUser?.uid?.let {
                uid ->
                FirebaseDatabase
                    .getInstance()
                    .reference
                    .child("metadata")
                    .child(uid)
                    .addValueEventListener(metadataListener)

                metadataListenerAttached=true
            }
        }
    }

    private fun signInWithCredential(credential: AuthCredential) {
        // Captured before the task starts. For an anonymous user the credential is linked so the
        // uid and its data are kept; otherwise it is a normal sign-in.
        val createAccount=isAnonymous2
        val task = if(isAnonymous2) {
            val user = currentUser!!
            user.linkWithCredential(credential)
        }else FirebaseAuth.getInstance().signInWithCredential(credential)

        task
            .addOnFailureListener {

                // Needs a view with id main_linearlayout in the subclass layout, or the Snackbar
                // has no anchor.
                Snackbar.make(findViewById(R.id.main_linearlayout), "Authentication Failed.", Snackbar.LENGTH_SHORT).show()
                updateUiForUser(null)
            }
            .addOnCanceledListener {

                Snackbar.make(findViewById(R.id.main_linearlayout), "Authentication Failed.", Snackbar.LENGTH_SHORT).show()
                updateUiForUser(null)
            }
            .addOnSuccessListener {

                // Linking keeps the same signed-in user, so the UI is refreshed here; a fresh
                // sign-in reaches updateUiForUser through the auth listener.
                if(createAccount)updateUiForUser(currentUser)
            }
    }

    /**
     * Sends an acknowledgement only for a PURCHASED purchase that is not yet acknowledged; the
     * response is only logged.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val acknowledgePurchaseResponseListener =
            AcknowledgePurchaseResponseListener { billingResult->
                Log.e("BILLING","You have successfully acknowledged purchase. Result: ${billingResult.responseCode}")
            }

        if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged) {
                val acknowledgePurchaseParams: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
            }
        }
    }

    /**
     * The positive button opens the Play subscriptions page through ACTION_VIEW. There is no
     * negative button; the dialog is dismissed by cancelling.
     */
    private fun showAlertDialog(title: String, msg:String, btnText:String) {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setCancelable(true)

        dialogBuilder.setPositiveButton(btnText) { dialog, which ->
            val checkUrl = "https://play.google.com/store/account/subscriptions"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(checkUrl)
            startActivity(intent)
        }

        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(msg)
        dialogBuilder.create().show()
    }

    private fun buildProductTypeParams(productType:String)=
        QueryPurchasesParams.newBuilder().setProductType(productType).build()

    // Product id of the first owned purchase; an in-app purchase takes precedence over a subscription
    fun getActiveSku():String?
    {
        // runBlocking holds the calling thread until both queries return. The INAPP result is
        // applied last, which gives in-app purchases their precedence.
        var sku:String?=null

        if(this::billingClient.isInitialized && billingClient.isReady) {
            runBlocking {
                val subs = billingClient.queryPurchasesAsync(buildProductTypeParams(BillingClient.ProductType.SUBS))
                val inapp = billingClient.queryPurchasesAsync(buildProductTypeParams(BillingClient.ProductType.INAPP))

                subs.purchasesList.getOrNull(0)?.let { purchase ->
                    sku = purchase.products[0]
                }
                inapp.purchasesList.getOrNull(0)?.let { purchase ->
                    sku = purchase.products[0]
                }
            }
        }
        return sku
    }

    // Blocks until both purchase queries return; shows a dialog for pending, declined or cancelled subscriptions
    fun hasActiveSubscription():Boolean
    {
        // Each matching subscription overwrites has, so the last matching one in the list decides.
        // For example, a PURCHASED entry followed by a non-renewing one ends false. Any listed
        // in-app product then makes the result true.
        var has=false

        if(this::billingClient.isInitialized && billingClient.isReady) {
            runBlocking {
                val subs = billingClient.queryPurchasesAsync(buildProductTypeParams(BillingClient.ProductType.SUBS))
                val inapp = billingClient.queryPurchasesAsync(buildProductTypeParams(BillingClient.ProductType.INAPP))

                subs.purchasesList.forEach { purchase ->

                    val sku = purchase.products
                    // A listed subscription that is not auto-renewing is treated as cancelled in
                    // the branch below; a pending one shows the pending dialog.
                    if (subscriptionSkus.any { s -> sku.contains(s) } && purchase.isAutoRenewing) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PENDING -> {
                                Log.i("Billing", "Is in PurchaseState.PENDING state")
                                showAlertDialog(
                                    "Payment Pending",
                                    "Your payment is pending. Please complete your transaction and pay so that you can enjoy and continue to create invoices.",
                                    "View Subscription Settings"
                                )
                                has=false
                            }

                            Purchase.PurchaseState.PURCHASED -> {
                                // Acknowledges any purchase still unacknowledged, so a purchase
                                // missed by onPurchasesUpdated is still acknowledged on a later
                                // check.
                                acknowledgePurchase(purchase)
                                has=true
                            }

                            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                Log.i("Billing", "Is in PurchaseState.UNSPECIFIED_STATE state")
                                showAlertDialog(
                                    "Payment Declined",
                                    "There was an issue processing your payment. To continue to enjoy and create invoices, please update your payment method.",
                                    "View Subscription"
                                )
                                has=false
                            }
                        }
                    } else if (subscriptionSkus.any { s -> sku.contains(s) } && !purchase.isAutoRenewing) {
                        Log.i("Billing", "Is in Cancelled state")

                        showAlertDialog(
                            "Subscription Cancelled",
                            "It appears that your subscription has been cancelled. To continue to enjoy and create invoices, please update your payment method.",
                            "Renew subscription now"
                        )
                        has=false
                    }
                }

                inapp.purchasesList.forEach {
                    purchase->
                    val sku=purchase.products
                    // In-app purchases count by product id alone; their purchase state is not
                    // checked.
                    has = has || subscriptionSkus.any { s -> sku.contains(s) }
                }
            }
        }
        return has
    }

    /**
     * Does nothing if the card is already visible. Otherwise it dims the background, and for an
     * anonymous user it relabels both buttons as account creation.
     */
    fun showCreateAccountCard()
    {
        val view=findViewById<CardView>(R.id.cardview_createaccount)
        if(view.visibility!=View.VISIBLE)
        {
            findViewById<View>(R.id.main_dimmed_bg).visibility=View.VISIBLE

            if(isAnonymous2)
            {
                findViewById<TextView>(R.id.dialog_register_primary_button_text).text="Create account with Google"
                findViewById<TextView>(R.id.dialog_register_secondary_button_text).text="Create account with Email"
            }
            ViewAnimations.animateVisibility(
                view,
                view.parent as ViewGroup,
                true,
                400
            )
        }
    }

    /**
     * Hides the card and the dim layer without checking the current visibility.
     */
    fun hideCreateAccountCard()
    {
        val card=findViewById<CardView>(R.id.cardview_createaccount)

        ViewAnimations.animateVisibility(
            card,
            card.parent as ViewGroup,
            false,
            400
        )
        findViewById<View>(R.id.main_dimmed_bg).visibility=View.GONE

    }
    /**
     * Reached through notifyUserReady, so the card is redrawn once both the user's data and
     * billing are ready.
     */
    override fun onBillingRefresh()
    {
        updateUiForUser(currentUser)
    }

    /**
     * Back first closes the account card if it is showing, and only leaves the screen when it is
     * hidden.
     */
    override fun onBackPressed()
    {
        val card=findViewById<CardView>(R.id.cardview_createaccount)
        if(card.visibility==View.VISIBLE)
        {
            hideCreateAccountCard()
        }
        else super.onBackPressed()
    }







    /**
     * Writes into the record the metadata listener watches, so this also raises a data-change
     * callback.
     */
    fun updateLastOnline()
    {
        currentUser?.uid?.let{uid ->

            FirebaseDatabase.getInstance().reference.child("metadata")
                .child(uid)
                .child("lastOnline")
                .setValue(System.currentTimeMillis())
        }
    }

    /**
     * Keeps the previous currentUser if Firebase reports no signed-in user.
     */
    private fun refreshCurrentUser()
    {
        FirebaseAuth.getInstance().currentUser?.let {
            currentUser=it
        }
    }

    /**
     * A new record starts with an empty sku, equal registration and lastOnline times, an invoice
     * limit of 3 and no documents. Nothing is written without a signed-in user.
     */
    fun createMetadata()
    {
        currentUser?.uid?.let {
            val m=AccountInfo()
            m.sku=""
            val now=System.currentTimeMillis()
            m.registrationDate=now
            m.lastOnline=now
            m.invoiceLimit=3
            m.docsCreated=0

            FirebaseDatabase.getInstance().reference.child("metadata").child(it).setValue(m)
                .addOnSuccessListener {
                    refreshCurrentUser()

                }
        }
    }

    /**
     * False when no user is signed in, so showCreateAccountCard keeps the default labels.
     */
    val isAnonymous2 get():Boolean=currentUser?.isAnonymous ?: false

    fun signOut(showMessage:Boolean?)
    {
        // Clears every entry in the default shared preferences, not only sign-in data.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply()
        // The next user's account record is read afresh; the signed-out user's is let go.
        currentUser?.uid?.let { FirebaseDatabase.getInstance().reference.child("metadata").child(it).removeEventListener(metadataListener) }
        metadataListenerAttached=false
        metadataLoaded=false
        accountInfo=null
        currentUser=null
        FirebaseAuth.getInstance().signOut()

        googleSignInClient.signOut()
        // A null or false showMessage signs out without a message.
        showMessage?.let {
            if(showMessage)DialogHelper.showMessage(this@SubscriptionActivity,"Successfully signed out")
        }
    }

    // A subscription is required once the free documents are used up or the account info is not loaded
    fun isSubscriptionRequired():Boolean
    {
        // May block and show a status dialog. Worked example: with no subscription, docsCreated 3
        // gives false and 4 gives true.
        if(hasActiveSubscription()) return false
        val info=accountInfo
        return info==null || info.docsCreated>3
    }

    /**
     * Posted to the UI thread because it is called from Firebase task and billing callbacks. A
     * user hides the card, null shows it, and the progress indicator is hidden in both cases.
     */
    private fun updateUiForUser(user: FirebaseUser?)
    {
        runOnUiThread{
            hideProgress()
            user?.let {
                hideCreateAccountCard()
            }?: run {
                showCreateAccountCard()
            }
        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // Only the Google ID token is passed; the access token argument is null.
        val credential=GoogleAuthProvider.getCredential(acct.idToken,null)
        signInWithCredential(credential)
    }

    private fun createGoogleSignInClient():GoogleSignInClient
    {
        // The ID token is requested for the web client id resource, which is what
        // GoogleAuthProvider.getCredential needs.
        val gso=GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        return GoogleSignIn.getClient(this,gso)
    }

    private fun signInSilently()
    {
        // A result that is already complete and successful is used at once; otherwise completion
        // is awaited. Failure or cancellation hides the progress indicator.
        showProgress()
        val task=googleSignInClient.silentSignIn()
        if(task.isSuccessful)
        {
            task.result!!.let {
                    account->
                firebaseAuthWithGoogle(account)
            }
        }
        else
        {
            task.addOnCompleteListener {
                try {
                    val account=it.getResult(ApiException::class.java)!!
                    firebaseAuthWithGoogle(account)
                }
                catch (ex:ApiException)
                {
                    val status=ex.statusCode
                }
            }.addOnFailureListener { hideProgress() }.addOnCanceledListener { hideProgress() }
        }
    }

    fun onClickGoogleSignIn(v: View)
    {
        val signInIntent=googleSignInClient.signInIntent
        // 9001 is the request code onActivityResult matches to read the chosen Google account.
        startActivityForResult(signInIntent, 9001)
    }

    fun onClickEmailSignIn(v: View)
    {
        startActivity(Intent(this, EmailLoginActivity::class.java))
    }

    /**
     * The Google client is built before listenForAuthChanges because the auth listener may call
     * signInSilently right away. Billing is connected first so the metadata path can find
     * billingReady.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        addUserReadyListener(this)
        googleSignInClient=createGoogleSignInClient()
        setupBillingClient()
        listenForAuthChanges()


    }
    /**
     * A failed Google result resets the UI to the signed-out card and shows a message; other
     * request codes go to the superclass.
     */
    override fun onActivityResult(requestCode:Int,resultCode: Int,data: Intent?)
    {
        if(requestCode==9001)
        {
            val task=GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val acct=task.getResult(ApiException::class.java)!!

                firebaseAuthWithGoogle(acct)
            }
            catch (ex:ApiException)
            {
                 updateUiForUser(null)
                DialogHelper.showMessage(this,"Failed to Sign in with Google")

            }
        }
        else super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The builder enables pending purchases and routes purchase updates to onPurchasesUpdated on
     * this activity.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Marks billing ready and notifies listeners now if metadata loaded first;
                // otherwise the metadata listener notifies them later. The UI is refreshed here
                // only once account info is present.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingReady=true
                    if(metadataLoaded) notifyUserReady()
                    if(billingReady)
                    {
                        if(accountInfo!=null)
                            updateUiForUser(currentUser)
                    }


                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }
}
