/*
 * Checks small helpers: currency formatting and parsing in CurrencyFormats, the CSV row encoder,
 * ReminderStore and VersionChecker keeping values across instances, and bitmap subsampling and
 * trimming. One Activity per test serves as the Context. Native graphics mode makes bitmaps really
 * encode, decode and hold pixels.
 */
package app.invoice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataUtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void moneyFollowsTheLocaleUntilACurrencyIsChosenAndBadInputParsesAsZero() {
        CurrencyFormats.applyStoredCurrency(activity);
        // With no currency chosen, the format follows the default locale, here dollars.
        assertEquals("$1,234.50", CurrencyFormats.formatCurrency(1234.5));
        new InvoicePreferences(activity).setCustomCurrency(1);
        // The currency is applied again before formatting, so the stored choice of euro is used.
        CurrencyFormats.applyStoredCurrency(activity);
        assertEquals("€1,234.50", CurrencyFormats.formatCurrency(1234.5));
        // The decimal format has no leading zero: 0.5 becomes ".50".
        assertEquals(".50", CurrencyFormats.formatDecimal(0.5));

        EditText field = new EditText(activity);
        field.setText("12abc");
        // The leading digits are parsed and the rest is ignored: "12abc" gives 12.
        assertEquals(12L, CurrencyFormats.parseNumber(field));
        field.setText("abc");
        // Text with no leading digits parses as 0.
        assertEquals(0, CurrencyFormats.parseNumber(field));
    }

    @Test
    public void csvRowQuotesEveryValueAndDoublesQuotes() throws Exception {
        StringWriter out = new StringWriter();
        CsvWriter.encoder.writeRow(out, Arrays.asList("a", "b\"c", null), ',', '"');
        // Every value is quoted, an embedded quote is doubled, null becomes an empty quoted value,
        // and the row ends with a newline.
        assertEquals("\"a\",\"b\"\"c\",\"\"\n", out.toString());
    }

    @Test
    public void tutorialFlagsSnoozeAndVersionCheckAreKept() {
        ReminderStore reminders = new ReminderStore(activity);
        assertFalse(reminders.wasShown("com.velvilia.TUTORIAL_ITEM_SELECTION"));
        reminders.markDone("com.velvilia.TUTORIAL_ITEM_SELECTION");
        // A fresh instance on the same Context sees the flag, so it is stored, not just held in
        // memory.
        assertTrue(new ReminderStore(activity).wasShown("com.velvilia.TUTORIAL_ITEM_SELECTION"));
        long before = System.currentTimeMillis();
        reminders.scheduleReminder("inv1", 3600000L);
        // The reminder time is the current time plus the delay, so at least before plus one hour.
        assertTrue(reminders.getReminderTime("inv1") >= before + 3600000L);

        VersionChecker versions = new VersionChecker(activity);
        // 0 when no date was ever saved.
        assertEquals(0L, versions.getLastCheckedDate());
        versions.saveLastCheckedDate();
        assertTrue(new VersionChecker(activity).getLastCheckedDate() >= before);
    }

    @Test
    public void logoIsSubsampledAndSignatureBordersAreTrimmed() throws Exception {
        File logo = new File(activity.getFilesDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap sampled = BitmapSampler.decodeSampledBitmap(logo.getPath(), 350, 350);
        assertEquals(700, sampled.getWidth());
        // A sample size of 2 halves each side: 1400 by 1000 becomes 700 by 500, both still at
        // least 350.
        assertEquals(500, sampled.getHeight());

        Bitmap signature = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        signature.setPixel(10, 5, Color.BLACK);
        signature.setPixel(19, 9, Color.BLACK);
        Bitmap trimmed = BitmapTrimmer.trimBorders(signature);
        assertEquals(10, trimmed.getWidth());
        // The black pixels span columns 10 to 19 and rows 5 to 9, so 10 by 5 remain once the
        // transparent border is cut.
        assertEquals(5, trimmed.getHeight());
    }
}
