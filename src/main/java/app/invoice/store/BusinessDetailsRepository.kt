/*
 * Keeps a user's business details in two places: the default shared preferences on the device and
 * the Firebase Realtime Database node users/<uid>/business_details of the signed-in user. Reads
 * prefer the remote node and refresh the preferences from it, so the preferences act as a cache
 * for the last known copy. Writes go to the preferences first and then, when a user is signed in,
 * to the remote node. Both stores hold the same seven fields, so the preference keys in the load
 * and save helpers must stay identical.
 */
package app.invoice.store

import android.content.Context
import androidx.preference.PreferenceManager
import app.invoice.BusinessDetails
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

class BusinessDetailsRepository {

    private fun getDatabase(): FirebaseDatabase {
        return FirebaseDatabase.getInstance()
    }

    private fun getCurrentUser(): FirebaseUser? {
        return FirebaseAuth.getInstance().currentUser
    }

    /**
     * Returns null when the node is absent or empty, since getValue then has nothing to map; a
     * failed read makes await throw, which getBusinessDetails catches.
     */
    private suspend fun loadBusinessDetailsFromDatabase(): BusinessDetails? {
        val database = getDatabase()
        val databaseReference = database.reference
        // With no signed-in user there is no remote copy, and the cached preferences are used.
        val uid = getCurrentUser()?.uid ?: return null
        val result = databaseReference.child("users/$uid/business_details").get().await()
        return result?.getValue(BusinessDetails::class.java)
    }

    /**
     * Always returns a new object; a key that was never written reads as the empty-string default,
     * so every field is non-null here.
     */
    private fun loadBusinessDetailsFromPrefs(context: Context): BusinessDetails {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return BusinessDetails().apply {
            businessName = prefs.getString("com.velvilia.NAME", "")
            addressLine1 = prefs.getString("com.velvilia.ADDRESS1", "")
            addressLine2 = prefs.getString("com.velvilia.ADDRESS2", "")
            addressLine3 = prefs.getString("com.velvilia.ADDRESS3", "")
            email = prefs.getString("com.velvilia.EMAIL", "")
            phone = prefs.getString("com.velvilia.PHONE", "")
            website = prefs.getString("com.velvilia.WEBSITE", "")
        }
    }

    private fun saveBusinessDetailsToDatabase(businessDetails: BusinessDetails) {
        val database = getDatabase()
        val databaseReference = database.reference
        // With no signed-in user only the preferences keep the details.
        val uid = getCurrentUser()?.uid ?: return
        // The returned task is not awaited, so the caller goes on before the remote write
        // completes and a failed write is not reported.
        databaseReference.child("users/$uid/business_details").setValue(businessDetails)
    }

    /**
     * Every key is rewritten on each save, and commit writes synchronously on the calling thread;
     * its boolean result is ignored.
     */
    private fun saveBusinessDetailsToPrefs(context: Context, businessDetails: BusinessDetails) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString("com.velvilia.NAME", businessDetails.businessName)
        editor.putString("com.velvilia.ADDRESS1", businessDetails.addressLine1)
        editor.putString("com.velvilia.ADDRESS2", businessDetails.addressLine2)
        editor.putString("com.velvilia.ADDRESS3", businessDetails.addressLine3)
        editor.putString("com.velvilia.EMAIL", businessDetails.email)
        editor.putString("com.velvilia.PHONE", businessDetails.phone)
        editor.putString("com.velvilia.WEBSITE", businessDetails.website)
        editor.commit()
    }

    // Uses the remote copy when it can be loaded and caches it locally; otherwise falls back to the cached copy.
    // A cancelled caller stops instead.
    suspend fun getBusinessDetails(context: Context): BusinessDetails {
        // A failed read or a missing remote node both give null here and lead to the preferences;
        // a loaded copy is first written to the preferences and then returned.
        return runCatching { loadBusinessDetailsFromDatabase() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.also { businessDetails ->
                saveBusinessDetailsToPrefs(context, businessDetails)
            } ?: loadBusinessDetailsFromPrefs(context)
    }

    fun saveBusinessDetails(context: Context, businessDetailsModel: BusinessDetails) {
        // The preferences are written first, so the local copy is updated even when no user is
        // signed in and the remote write is skipped.
        saveBusinessDetailsToPrefs(context, businessDetailsModel)
        saveBusinessDetailsToDatabase(businessDetailsModel)
    }
}
