package app.emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Watches <code>EditText</code> changes and processes emoji spans as needed.
 */
final class EmojiTextWatcher implements TextWatcher {

    private final boolean enabled;
    private final EditText editText;

    private boolean active;

    /**
     * With no limit set, every emoji in the processed range is handled.
     */
    private int maxEmojiCount = Integer.MAX_VALUE;

    private int replaceStrategy = androidx.emoji2.text.EmojiCompat.REPLACE_STRATEGY_DEFAULT;

    /**
     * Initialized in {@link #getInitCallback()}.
     */
    private androidx.emoji2.text.EmojiCompat.InitCallback initCallback;

    /**
     * @param editText           The EditText to watch.
     * @param enabled            Whether emoji processing is enabled. If false, processing is
     *                           skipped while EmojiCompat is not configured.
     */
    EmojiTextWatcher(final EditText editText, final boolean enabled) {
        this.editText = editText;
        this.enabled = enabled;
        active = true;
    }

    /**
     * Created once and reused, so the same instance is passed each time it is registered or
     * removed.
     */
    private androidx.emoji2.text.EmojiCompat.InitCallback getInitCallback() {
        if (initCallback == null) {
            initCallback = new WeakInitCallback(editText);
        }
        return initCallback;
    }

    /**
     * Processes the emojis in the <code>Editable</code> of the given EditText and keeps its selection.
     *
     * @param editText   The EditText that's being processed.
     * @param loadState  The load state of {@link androidx.emoji2.text.EmojiCompat}.
     */
    static void processEditable(final EditText editText, final int loadState) {
        // Returns unless the load state is LOAD_STATE_SUCCEEDED, the value WeakInitCallback passes once
        // initialization has finished.
        if (loadState != androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return;
        }

        // A null EditText occurs once the weak reference is cleared; detached views are skipped.
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();
        // Both selection bounds are read before processing changes the text.
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);

        //noinspection ConstantConditions
        androidx.emoji2.text.EmojiCompat.get().process(editable);

        updateSelection(editable, selectionStart, selectionEnd);
    }

    /** Puts back the selection read before processing (emoji2's EmojiInputFilter.updateSelection is not public). */
    private static void updateSelection(Spannable spannable, int start, int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }

    private boolean shouldSkipProcessing() {
        // Skipped while inactive, or when disabled and EmojiCompat is not configured.
        return !active || (!enabled && !androidx.emoji2.text.EmojiCompat.isConfigured());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Toggles active, not the enabled flag from the constructor; nothing happens unless the value
     * actually changes. Turning it on reprocesses the whole text at the current load state.
     */
    public void setEnabled(final boolean enabled) {
        if (this.active != enabled) {
            if (initCallback != null) {
                androidx.emoji2.text.EmojiCompat.get().unregisterInitCallback(initCallback);
            }
            this.active = enabled;
            if (enabled) {
                processEditable(
                        editText,
                        androidx.emoji2.text.EmojiCompat.get().getLoadState());
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int after) {
        if (editText.isInEditMode()) {
            return;
        }

        if (shouldSkipProcessing()) {
            return;
        }

        // Edits that remove more characters than they add are not processed.
        if (before > after) {
            return;
        }

        // Spans can only be set on a Spannable.
        if (!(s instanceof Spannable)) {
            return;
        }

        final int loadState =
                androidx.emoji2.text.EmojiCompat.get().getLoadState();
        switch (loadState) {
            case androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED:
                final Spannable spannable = (Spannable) s;
                // Only the inserted range, start to start + after, is processed.
                androidx.emoji2.text.EmojiCompat.get().process(spannable, start, start + after,
                        maxEmojiCount, replaceStrategy);
                break;
            case androidx.emoji2.text.EmojiCompat.LOAD_STATE_LOADING:
            case androidx.emoji2.text.EmojiCompat.LOAD_STATE_DEFAULT:
                // process later, once initialization has finished
                androidx.emoji2.text.EmojiCompat.get().registerInitCallback(getInitCallback());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    /**
     * Calls the {@link #processEditable(EditText, int)} method when the EmojiCompat
     * library is loaded, holding the EditText only through a weak reference.
     */
    private static class WeakInitCallback extends androidx.emoji2.text.EmojiCompat.InitCallback {

        /**
         * Held weakly so a pending callback does not keep the EditText alive.
         */
        private final Reference editTextRef;

        WeakInitCallback(final EditText editText) {
            editTextRef = new WeakReference(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            processEditable((EditText) editTextRef.get(), androidx.emoji2.text.EmojiCompat.LOAD_STATE_SUCCEEDED);
        }
    }

}
