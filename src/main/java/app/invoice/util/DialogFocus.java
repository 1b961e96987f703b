/*
 * Opens a dialog with a chosen text field focused, cursor at its end and keyboard showing: a show
 * listener sets the window's soft-input mode, then posts the focus request to the field so it runs
 * on a later pass of the UI thread, after showing.
 */
package app.invoice.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public abstract class DialogFocus {
    /**
     * Replaces any show listener already on the dialog and returns the same dialog; it does not
     * show it.
     */
    public static final Dialog showWithInitialFocus(final Dialog dialog, final EditText initialEditText) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public final void onShow(DialogInterface di) {
                DialogFocus.focusOnShow(dialog, initialEditText, di);
            }
        });
        return dialog;
    }

    private static final void focusOnShow(Dialog dialog, final EditText initialEditText, DialogInterface di) {
        Window window = dialog.getWindow();
        if (window != null) {
            // keep the soft keyboard visible
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        initialEditText.post(new Runnable(){

            @Override
            public final void run() {
                DialogFocus.requestFocusAtEnd(initialEditText);
            }
        });
    }

    private static final void requestFocusAtEnd(EditText initialEditText) {
        initialEditText.requestFocus();
        // Selection at length() puts the cursor after the last character, e.g. position 5 for
        // "12.50".
        initialEditText.setSelection(initialEditText.length());
    }
}
