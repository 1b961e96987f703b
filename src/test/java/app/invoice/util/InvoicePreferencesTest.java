package app.invoice.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoicePreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void currencyAndColourComeFromTheResourcesTheCodeNamesByNumber() {
        InvoicePreferences settings = new InvoicePreferences(context);
        assertEquals("USD", settings.getCurrencyCode());
        assertEquals(Color.parseColor("#1565C0"), settings.getInvoiceColor());

        settings.setCustomCurrency(1);
        assertEquals("EUR", settings.getCurrencyCode());
        assertEquals("€", settings.getCurrencyIcon());
        assertEquals("€", settings.getCurrencyUnicode());
    }
}
