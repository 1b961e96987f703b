/*
 * Shows the three dark-mode settings as a single-choice list with the saved one checked. A pick
 * stores its name, sets the flag on the activity's intent, closes the dialog and then has the
 * application apply the theme.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.velvilia.smartinvoice.GoogleAnalyticsApp
import com.velvilia.smartinvoice.R
import theme.ThemeMode

/**
 * Dark mode on, off or as the system has it. The choice is kept by name under "darkMode" in the
 * "smart_invoice" preferences and applied at once; the screen comes back with the "darkMode" extra.
 */
class DarkModeDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val prefs = requireContext().getSharedPreferences("smart_invoice", Context.MODE_PRIVATE)
        // A missing key falls back to SYSTEM, but valueOf throws on a stored name that matches no
        // constant.
        val current = ThemeMode.valueOf(prefs.getString("darkMode", ThemeMode.SYSTEM.name)!!)
        // The list position is both the checked index (from ordinal) and the index into values(),
        // so the choices array must list the settings in the enum's declaration order.
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dark_mode_title)
            .setSingleChoiceItems(R.array.dark_mode_choices, current.ordinal) { dialog, which ->
                prefs.edit().putString("darkMode", ThemeMode.values()[which].name).apply()
                // The flag goes on the activity's own intent, so anything that reads that intent
                // after the theme is applied finds it.
                requireActivity().intent.putExtra("darkMode", true)
                dialog.dismiss()
                (requireActivity().application as GoogleAnalyticsApp).applyDarkMode()
            }
            .create()
    }
}
