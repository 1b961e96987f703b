/*
 * Checks that EmojiTextWatcher leaves typed emoji as plain text while EmojiCompat is loading, and
 * turns them into EmojiSpans once metadata arrives, both for text typed before loading and after.
 * The config's loader only keeps the callback, so the test decides when loading finishes. It then
 * supplies a tiny in-memory font from fontWithEmoji that holds metadata for one codepoint.
 */
package app.emoji.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.MetadataRepo;
import androidx.emoji2.text.flatbuffer.FlatBufferBuilder;
import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextWatcherTest {

    @Test
    public void typedEmojiAreProcessedOnceEmojiCompatHasLoaded() throws Exception {
        EmojiCompat.MetadataRepoLoaderCallback[] loading = new EmojiCompat.MetadataRepoLoaderCallback[1];
        // reset makes this config the global instance; setReplaceAll(true) has EmojiCompat replace
        // every emoji it has metadata for, even ones the system font could draw.
        EmojiCompat.reset(new EmojiCompat.Config(callback -> loading[0] = callback) {}.setReplaceAll(true));
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        editText.addTextChangedListener(new EmojiTextWatcher(editText, true));

        editText.append("hi \uD83D\uDE00");
        // No spans are added while loading is still pending.
        assertEquals(0, emojiSpans(editText));

        loading[0].onLoaded(MetadataRepo.create(Typeface.DEFAULT, fontWithEmoji(0x1F600)));
        // Runs work that EmojiCompat posted to the main thread when loading finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, emojiSpans(editText));
        // The cursor stays at the end after the text is rewritten with spans.
        assertEquals(editText.length(), editText.getSelectionStart());

        editText.append(" \uD83D\uDE00");
        // Once loaded, a newly typed emoji gets its span at once, without idling.
        assertEquals(2, emojiSpans(editText));
    }

    private static int emojiSpans(EditText editText) {
        return editText.getText().getSpans(0, editText.length(), EmojiSpan.class).length;
    }

    /** An OpenType file holding only the 'meta' table with emoji2's metadata for one codepoint. */
    private static ByteBuffer fontWithEmoji(int codepoint) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // A metadata flatbuffer with a single item that carries the given codepoint.
        int item = MetadataItem.createMetadataItem(b, 1, true, (short) 0, (short) 0, (short) 10, (short) 10,
                MetadataItem.createCodepointsVector(b, new int[]{codepoint}));
        MetadataList.finishMetadataListBuffer(b,
                MetadataList.createMetadataList(b, 1, MetadataList.createListVector(b, new int[]{item}), 0));
        byte[] list = b.sizedByteArray();
        // 56 header bytes: a 12-byte OpenType header, one 16-byte table record, and a 28-byte meta
        // table that holds one data map.
        ByteBuffer font = ByteBuffer.allocate(56 + list.length);
        // The header's table count at 4 is 1, and the record's offset at 20 points to 28; the meta
        // data map's offset of 28 is relative to that table, so the list starts at 56.
        font.putShort(4, (short) 1).putInt(12, 0x6d657461).putInt(20, 28) // one table: 'meta' at 28
                .putInt(40, 1).putInt(44, 0x456d6a69).putInt(48, 28).putInt(52, list.length); // 'Emji' data
        font.position(56);
        // rewind returns the position to 0, so the font is read from its header.
        font.put(list).rewind();
        return font;
    }
}
