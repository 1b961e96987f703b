/*
 * Checks InvoicePreferences: its defaults, that a currency chosen by number resolves to a code and
 * symbols, and that stored settings survive a fresh instance on the same Context. It also checks
 * that the next invoice number comes from the last saved one. A new Invoice takes its number,
 * draft status and tax rate from these settings.
 */
package app.invoice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Color;

import app.invoice.Invoice;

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
        // With nothing stored: USD and the colour #1565C0.
        assertEquals("USD", settings.getCurrencyCode());
        assertEquals(Color.parseColor("#1565C0"), settings.getInvoiceColor());

        // Choice 1 resolves to EUR, with € as both icon and unicode symbol.
        settings.setCustomCurrency(1);
        assertEquals("EUR", settings.getCurrencyCode());
        assertEquals("€", settings.getCurrencyIcon());
        assertEquals("€", settings.getCurrencyUnicode());
    }

    @Test
    public void storedSettingsReadBackAndTheNumberAdvancesFromTheLastSaved() {
        InvoicePreferences settings = new InvoicePreferences(context);
        assertEquals("MMM d, yyyy", settings.getDateFormat());
        assertFalse(settings.hasCustomCurrency());
        // 1 while no invoice number has been saved.
        assertEquals(1, settings.getNextInvoiceNumber());
        settings.setTaxRate(7.25);
        settings.setBankDetails("IBAN 1");
        settings.setForwardEmail("me@example.com");
        // Digits are read with the spaces dropped: " 04 1" gives 41, so the next number is 42.
        settings.setRecentInvoiceNumber(" 04 1");
        settings.incrementInvoicesSaved();
        settings.incrementInvoicesSaved();

        // A fresh instance reads what the first one stored.
        settings = new InvoicePreferences(context);
        assertEquals(7.25, settings.getTaxRate(), 0);
        assertEquals("IBAN 1", settings.getBankDetails());
        assertEquals("me@example.com", settings.getForwardEmail());
        assertEquals(42, settings.getNextInvoiceNumber());
        Invoice draft = new Invoice(settings);
        // The draft's number is the next number as text.
        assertEquals("42", draft.getInvoiceNumber());
        assertEquals(Invoice.INVOICE_STATUS_DRAFT, draft.getInvoiceStatus());
        assertEquals(7.25, draft.getTaxRate(), 0);
        assertEquals(2, settings.getTotalInvoicesSaved());
        settings.setRecentInvoiceNumber("INV-7");
        // Unlike " 04 1", "INV-7" does not count up to 8; the next number falls back to 1.
        assertEquals(1, settings.getNextInvoiceNumber());
    }
}
