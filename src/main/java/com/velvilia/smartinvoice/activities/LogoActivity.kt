/*
 * Lets the user pick a logo image, checks it, copies it into internal storage and saves its path
 * through InvoicePreferences. setLogoButton opens a picker with request code 200. onActivityResult
 * passes an OK result to handleImagePicked, which filters by extension, copies the content into
 * the logos folder under filesDir with copyUriToFile, and confirms the first four bytes with
 * matchesImageType before saving and showing the logo. updateLogoPreview reads the saved path back
 * and toggles the placeholder views, so settings must be assigned in onCreate before bindViews
 * runs. Storage permission is requested only below API 29, and the answer arrives in
 * onRequestPermissionsResult under code 3001.
 */
package com.velvilia.smartinvoice.activities

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.snackbar.Snackbar
import app.invoice.util.BitmapSampler
import app.invoice.util.DialogHelper
import app.invoice.util.InvoicePreferences
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Screen for choosing and removing the logo.
 *
 * Reads the picked uri’s display name and extension so we can validate
 * allowed image types and store a path under the app’s file directory.
 */
class LogoActivity : AppCompatActivity() {
    /**
     * These lateinit fields are assigned in onCreate: tracker by setupTracker, the three views by
     * bindViews, and settings directly. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tracker: Tracker
    private lateinit var logoPreview: ImageView
    private lateinit var tapDescription: TextView
    private lateinit var cameraIcon: ImageView
    private lateinit var settings: InvoicePreferences

    private fun requestStoragePermission() {
        val permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // From API 29 on nothing is requested here. Below it, the request is made only while the
        // permission is denied, and code 3001 is the value onRequestPermissionsResult tests for.
        if (Build.VERSION.SDK_INT < 29) {
            if (permission == PackageManager.PERMISSION_DENIED) run {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    3001
                )
            }
        }
    }

    /**
     * Copies the content behind uri into filesDir, or into filesDir/folder when folder is not
     * empty, keeps the display name as the file name, and returns the absolute target path. For
     * example, display name "a.png" with folder "logos" gives <filesDir>/logos/a.png, and a later
     * pick with the same name overwrites that file.
     */
    private fun copyUriToFile(uri: Uri, folder: String): String {
        /*
        *  Query the content provider behind the URI
        *  to get the file's display name and size.
        */
        var cursor: Cursor = contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        ) ?: MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // A file:// uri has no provider to ask: the name and size come from the file itself.
            addRow(arrayOf(uri.lastPathSegment, File(uri.path!!).length()))
        }
        /*
        * Get the column indexes of the data in the Cursor,
        * move to the first row in the Cursor and read the data.
        */
        val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        cursor.moveToFirst()

        // File(...).name keeps only the last path segment, so a display name that contains slashes
        // still lands directly in the target folder. A null name becomes the text "null" through
        // the string template.
        val name = File("${cursor.getString(nameIndex)}").name
        val size = cursor.getLong(sizeIndex).toString()
        cursor.close()

        var outputFile: File
        // An empty folder puts the file directly in filesDir. Otherwise the folder is created on
        // first use, and mkdir creates only that one level.
        if (folder != "") {
            val dir = File(filesDir.toString() + "/" + folder)
            if (!dir.exists()) {
                dir.mkdir()
            }
            outputFile = File(filesDir.toString() + "/" + folder + "/" + name)
        } else {
            outputFile = File(filesDir.toString() + "/" + name)
        }

        try {
            // use closes both streams, also when the copy throws.
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            inputStream!!.use {
                FileOutputStream(outputFile).use { outputStream ->
                    val buf = ByteArray(1024)
                    var len: Int
                    // read returns -1 at the end of the stream. len is assigned inside also so the
                    // loop condition can test it, and each pass writes at most 1024 bytes.
                    while (inputStream.read(buf).also { len = it } != -1) {
                        outputStream.write(buf, 0, len)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception may carry no message.
            Log.e("Exception", e.toString())
        }

        Log.e("LOGOACTIVITY", "YOUR OUTPUT FILE ABSOLUTE PATH IS " + outputFile.absolutePath)
        // The path is returned whether or not the copy worked. A failed open leaves no file and a
        // failed read leaves a partial one, so matchesImageType then throws or reports a mismatch.
        return outputFile.absolutePath
    }

    /**
     * For content uris the extension comes from the provider's MIME type, so image/png gives
     * "png". For other schemes it is taken from the suffix of the path. When neither source gives
     * a known extension the result is null.
     */
    private fun getFileExtension(uri: Uri): String? {
        val extension = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path!!)).toString())
        }
        return extension
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar_logo) as Toolbar?)
        // supportActionBar is only set after setSupportActionBar, so these two calls must stay in
        // this order.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupTracker() {
        // The cast requires the application class to be GoogleAnalyticsApp; any other class throws
        // ClassCastException.
        val application = application as GoogleAnalyticsApp
        tracker = application.getTracker()
    }

    private fun bindViews() {
        logoPreview = findViewById(R.id.settings_logo_preview)
        tapDescription = findViewById(R.id.settings_logo_tap_desc)
        cameraIcon = findViewById(R.id.settings_logo_icon)
        // This call comes after the three lookups because updateLogoPreview writes to those views.
        updateLogoPreview()
    }

    /**
     * Public and taking a View, so it fits the signature of a click handler bound from the layout.
     */
    fun doneLogoButton(v: View?) {
        finish()
    }

    fun setLogoButton(v: View?) {
        val chooseFile = Intent()
        chooseFile.type = "image/*"
        chooseFile.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(chooseFile, "Select Picture"),
            200
        )
    }

    fun removeLogoButton(v: View?) {
        // This stores a null path and an empty extension. updateLogoPreview then sees an empty
        // logo and shows the placeholder again.
        settings.setLogo(null, "")
        updateLogoPreview()
    }

    /**
     * Applies a successfully picked image uri: copies into internal storage, preview, persists `settings`.
     */
    private fun handleImagePicked(data: Intent) {
        // A result that carries no uri is ignored.
        val uri: Uri = data.data ?: return

        val extensionName = getFileExtension(uri)

        Log.e("LOGOACTIVITY", "YOUR IMAGE TYPE IS: $extensionName")

        // Only "jpg", "jpeg" and "png" pass, compared case-sensitively. A gif or an unresolved
        // type gets the incorrect-type alert before anything is copied.
        if (extensionName == null || (extensionName != "jpg"
                    && extensionName != "png"
                    && extensionName != "jpeg")
        ) {
            settings.showAlert(
                getString(R.string.error_incorrect_file_type),
                getString(R.string.error_message_text_file)
            )
            return
        }
        // The copy comes before the content check because matchesImageType reads the stored file,
        // not the uri.
        val logoPath = copyUriToFile(uri, "logos")
        val file = File(logoPath)
        try {
            // On a mismatch the copied file stays in logos, but the saved setting is left
            // unchanged.
            if (!matchesImageType(file, extensionName)) {
                settings.showAlert(
                    getString(R.string.error_checking_file_type),
                    getString(R.string.error_message_check_file_extension)
                )
                return
            }

            // The same stored path is saved and then decoded, downsampled to fit 350 by 350, for
            // the preview.
            settings.setLogo(logoPath, extensionName)
            logoPreview.setImageBitmap(
                BitmapSampler.decodeSampledBitmap(logoPath, 350, 350)
            )

            Log.e("LOGOACTIVITY", "YOUR IMAGE URI IS: $uri")

            tracker.send(
                HitBuilders.EventBuilder()
                    .setCategory("Setting")
                    .setAction("Set Logo")
                    .build()
            )
        } catch (e: IOException) {
            // Reached when the stored file cannot be opened or holds fewer than four bytes,
            // because readInt then throws EOFException.
            settings.showAlert(
                getString(R.string.error_invoice_parsing),
                getString(R.string.error_text_invoice_parsing)
            )
        }
    }

    private fun updateLogoPreview() {
        val logo = settings.getLogoUri()
        // isEmpty treats null and "" alike, so a logo that was never set and one cleared by
        // removeLogoButton both show the placeholder.
        if (TextUtils.isEmpty(logo)) {
            logoPreview.setImageDrawable(null)
            tapDescription.visibility = View.VISIBLE
            cameraIcon.visibility = View.VISIBLE
        } else {
            tapDescription.visibility = View.GONE
            cameraIcon.visibility = View.GONE
            logoPreview.setImageBitmap(
                BitmapSampler.decodeSampledBitmap(logo!!, 350, 350)
            )
        }
    }

    /**
     * Verifies the stored file’s leading magic bytes match the given image extension.
     */
    @Throws(IOException::class)
    private fun matchesImageType(file: File, extensionName: String): Boolean {
        val input = DataInputStream(
            BufferedInputStream(FileInputStream(file))
        )
        // readInt reads the first four bytes as one big-endian signed Int. use closes the stream
        // even when a short file makes readInt throw.
        val fileSignature = input.use { it.readInt() }

        // Several signatures map to "jpg". Any other value yields "unknown", which matches no
        // accepted extension.
        val fileType = when (fileSignature) {
            -2555941, -2555935, -2555936 -> "jpg"
            -1991225785 -> "png"
            else -> "unknown"
        }

        // A JPEG header also matches the "jpeg" extension
        return fileType == extensionName || (fileType == "jpg" && extensionName == "jpeg")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and other request codes only reach super. data!! expects an OK result
        // for code 200 to carry an intent.
        if (resultCode == RESULT_OK && requestCode == 200) {
            handleImagePicked(data!!)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logo)

        // settings must exist before bindViews, because updateLogoPreview reads the logo path from
        // it.
        settings = InvoicePreferences(this)

        setupTracker()

        setupToolbar()
        bindViews()

        requestStoragePermission()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the drawable drops the view's reference to the decoded bitmap.
        logoPreview.setImageDrawable(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Returns true for every item, so no menu event reaches super.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first entry is checked, which matches the single permission requested with code
        // 3001.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 3001) {
                DialogHelper.showToast(this, "Permission approved.")
            }
        } else {
            var id: Int

            // Any other request code falls back to the generic access-denied text.
            if (requestCode == 3001) {
                id = R.string.snackbar_permission_storage_denied
            } else {
                id = R.string.snackbar_permission_access_denied
            }

            // The indefinite snackbar stays until it is dismissed. Its action opens the app's
            // system settings, where the permission can be granted by hand.
            val snackbar: Snackbar = Snackbar.make(
                (findViewById<View>(R.id.linear_logo_container) as LinearLayout),
                getString(id),
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(
                    getString(R.string.snackbar_open_settings_text),
                    View.OnClickListener {
                        DialogHelper.openAppSettings(this@LogoActivity)
                    })
            snackbar.show()

            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, so each resume sends one screen view.
        tracker.setScreenName("LogoActivity")
        tracker.send(HitBuilders.ScreenViewBuilder().build())
    }
}
