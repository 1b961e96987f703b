/*
 * Lets the user pick a logo image, copies it into the app's files directory, checks its first
 * bytes against the claimed extension and stores the path in InvoicePreferences. Tapping the
 * preview opens a content picker with request code 200. onActivityResult passes that result to
 * handleImageResult, which filters by extension, copies the content with copyUriToFile, checks it
 * with matchesFileType, and then saves the path and shows a sampled bitmap. refreshLogoPreview
 * shows the saved logo, or the tap hint and camera icon when none is stored. When the page becomes
 * visible, it calls QuickSetupActivity.updateNextButton with false.
 */
package app.invoice.fragments

import android.app.Activity
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velvilia.smartinvoice.R
import app.invoice.util.BitmapSampler
import app.invoice.util.DialogHelper
import app.invoice.util.InvoicePreferences
import com.velvilia.smartinvoice.activities.QuickSetupActivity
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class LogoSetupFragment : Fragment() {
  private lateinit var logoPreview: ImageView
  private lateinit var tapDescription: TextView
  private lateinit var cameraIcon: ImageView
  private lateinit var settings: InvoicePreferences

  companion object

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    //Detects request codes
    if (resultCode == Activity.RESULT_OK && requestCode == 200) {
      handleImageResult(data)
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val root =
      inflater.inflate(R.layout.fragment_logo_setup, container, false) as ViewGroup
    // settings has to exist before bindViews runs, because refreshLogoPreview reads
    // settings.logoUri during binding.
    settings = InvoicePreferences(requireContext())

    bindViews(root)
    return root
  }

  private fun bindViews(rootView: ViewGroup) {
    tapDescription = rootView.findViewById(R.id.setup_logo_tap_desc)
    cameraIcon = rootView.findViewById(R.id.setup_logo_icon)
    logoPreview = rootView.findViewById(R.id.setup_logo_preview)

    logoPreview.setOnClickListener { view -> openImagePicker(view) }
    refreshLogoPreview()
  }

  private fun openImagePicker(view: View) {
    val intent = Intent()
    intent.type = "image/*"
    intent.action = Intent.ACTION_GET_CONTENT
    // This request code has to stay equal to the 200 that onActivityResult checks.
    startActivityForResult(Intent.createChooser(intent, "Select Picture"), 200)
  }

  private fun handleImageResult(data: Intent?) {
    val image = data!!.data
    if (image != null) {
      // For content URIs the extension comes from the MIME type that the resolver reports, not
      // from the file name.
      val imageExt = getFileExtension(image)
      Log.e("LOGOACTIVITY", "YOUR IMAGE TYPE IS: $imageExt")
      // Only allow png/jpg/jpeg picture types
      if (imageExt != null && (imageExt == "png" || imageExt == "jpg" || imageExt == "jpeg")) {
        // The content is copied first, and matchesFileType then reads this copy rather than the
        // original URI.
        val impPath = copyUriToFile(image, "logos")
        val file = File(impPath)
        try {
          if (matchesFileType(file, imageExt)) {
            // Save the logo path in the settings
            settings.setLogo(impPath, imageExt)
            logoPreview.setImageBitmap(
              BitmapSampler.decodeSampledBitmap(impPath, 350, 350)
            )
            Log.e("LOGOACTIVITY", "YOUR IMAGE URI IS: $image")
          } else {
            settings.showAlert(
              getString(R.string.logo_file_type_error_short),
              getString(R.string.logo_file_type_error_medium)
            )
          }
        } catch (e1: IOException) {
          // The file couldn't be read; let the user know
          settings.showAlert(
            getString(R.string.logo_detection_error_short),
            getString(R.string.logo_detection_error_medium)
          )
        }
      } else {
        // Any other file type isn't supported
        settings.showAlert(
          getString(R.string.logo_file_upload_error_short),
          getString(R.string.logo_file_upload_error_medium)
        )
      }
    }
  }

  private fun refreshLogoPreview() {
    val path = settings.logoUri
    // TextUtils.isEmpty is true for null as well as for an empty string, so a logo that was never
    // set shows the tap hint and the camera icon.
    if (TextUtils.isEmpty(path)) {
      logoPreview.setImageDrawable(null)
      tapDescription.visibility = View.VISIBLE
      cameraIcon.visibility = View.VISIBLE
    } else {
      tapDescription.visibility = View.GONE
      cameraIcon.visibility = View.GONE
      logoPreview.setImageBitmap(
        BitmapSampler.decodeSampledBitmap(path, 350, 350)
      )
    }
  }

  // Copies the picked content into a file in the app's files directory
  private fun copyUriToFile(
    uri: Uri,
    directory: String
  ): String {
    var file: File
    val baseFolder = requireActivity().filesDir.toString() + "/" + directory
    // If query returns null, a one-row MatrixCursor with the same two columns is used, so the
    // column reads below work the same way in both cases.
    val returnCursor = requireActivity().contentResolver.query(
      uri, arrayOf(
        OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE
      ), null, null, null
    ) ?: MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      // A file:// uri has no provider to ask: the name and size come from the file itself.
      addRow(arrayOf(uri.lastPathSegment, File(uri.path!!).length()))
    }
    val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
    val sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE)
    returnCursor.moveToFirst()
    // Only the last path element of the display name is kept. For example, a/b/logo.png becomes
    // logo.png.
    val name = returnCursor.getString(nameIndex)?.let { File(it).name }
    val size = returnCursor.getLong(sizeIndex).toString()
    returnCursor.close()
    // With a non-empty directory such as "logos", the file goes to filesDir/logos/<name>, and that
    // folder is created if it is absent. mkdir creates only this one level. An empty directory
    // puts the file straight into filesDir.
    if (directory != "") {
      file = File(baseFolder)
      if (!file.exists()) {
        file.mkdir()
      }
      file = File(baseFolder + "/" + name)
    } else {
      file = File(requireActivity().filesDir.toString() + "/" + name)
    }
    try {
      // use closes both streams, also when the copy throws.
      requireActivity().contentResolver.openInputStream(uri)!!.use { inputStream ->
        FileOutputStream(file).use { outputStream ->
          val buffers = ByteArray(1024)
          var read = 0
          while (inputStream.read(buffers).also { read = it } != -1) {
            outputStream.write(buffers, 0, read)
          }
        }
      }
    } catch (ex: Exception) {
      // An exception may carry no message.
      Log.e("Exception", ex.toString())
    }
    Log.e(
      "LOGOACTIVITY",
      "YOUR OUTPUT FILE ABSOLUTE PATH IS " + file.absolutePath
    )
    return file.absolutePath
  }

  // To validate that our image files are png/jpg/jpeg rather than by simply changing its extension
  @Throws(IOException::class)
  private fun matchesFileType(
    file: File,
    expectedFileType: String
  ): Boolean {
    val bufferedInputStream =
      DataInputStream(BufferedInputStream(FileInputStream(file)))
    // Reads the first four bytes as one big-endian int and closes the stream. A file shorter than
    // four bytes throws EOFException, an IOException, which handleImageResult turns into the
    // detection-error alert.
    val sig = bufferedInputStream.use { it.readInt() }
    var fileType = "unknown"
    // A value that matches none of the listed signatures leaves fileType as "unknown", which no
    // expected extension equals, so the method returns false.
    when (sig) {
      -1991225785 -> {
        // PNG file type
        fileType = "png"
      }
      -2555936, -2555935, -2555941 -> {
        // JPEG file type - 3 possible JPEG headers
        fileType = "jpg"
      }
    }
    // A JPEG header also matches the "jpeg" extension
    return fileType == expectedFileType || (fileType == "jpg" && expectedFileType == "jpeg")
  }

  // Get and return a file extension
  private fun getFileExtension(uri: Uri): String? {
    // A null result here makes handleImageResult show the upload-error alert. Non-content URIs
    // take the extension from their path instead.
    return if (uri.scheme == "content") {
      MimeTypeMap.getSingleton()
        .getExtensionFromMimeType(requireActivity().contentResolver.getType(uri))
    } else {
      MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path!!)).toString())
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // Runs each time the page becomes visible. The cast and the !! require the host activity to be
    // a QuickSetupActivity.
    if (isVisibleToUser) {
      //this code is executed when the FragmentView gets visible
      val quickSetupActivity = activity as QuickSetupActivity?
      quickSetupActivity!!.updateNextButton(false)

      DialogHelper.prepareView(requireContext(), requireView())
    }
  }
}
