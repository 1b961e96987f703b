/*
 * Holds process-wide number formats for amounts: a locale currency format that applyStoredCurrency
 * switches to the currency chosen in InvoicePreferences, a fixed decimal format and a locale
 * number parser for text fields. firstPricingPhase takes the first pricing phase of a subscription
 * product's first offer.
 */
package app.invoice.util;

import android.app.Activity;
import android.widget.EditText;

import com.android.billingclient.api.ProductDetails;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.List;

public abstract class CurrencyFormats {
    private static NumberFormat currencyFormat;
    private static final NumberFormat decimalFormat;
    private static final NumberFormat numberFormat;

    static {
        currencyFormat = NumberFormat.getCurrencyInstance();
        numberFormat = NumberFormat.getInstance();
        // At least two and at most four fraction digits, with no forced integer digit: 3.1 gives
        // "3.10" and 0.5 gives ".50".
        decimalFormat = new DecimalFormat(".00##");
    }

    public static final ProductDetails.PricingPhase firstPricingPhase(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null) {
            // Only nulls are checked here, so each list must hold at least one entry before
            // get(0).
            ProductDetails.SubscriptionOfferDetails offer = offers.get(0);
            if (offer != null) {
                ProductDetails.PricingPhases phases = offer.getPricingPhases();
                if (phases != null) {
                    List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                    if (phaseList != null) {
                        return phaseList.get(0);
                    }
                }
            }
        }
        return null;
    }

    public static final void applyStoredCurrency(Activity activity) {
        InvoicePreferences preferences = new InvoicePreferences(activity);
        if (preferences.hasCustomCurrency()) {
            // Changes the shared currencyFormat, so later formatCurrency calls use the stored
            // currency; without a stored choice the locale's stays.
            currencyFormat.setCurrency(Currency.getInstance(preferences.getCurrencyCode()));
        }
    }

    public static final String formatCurrency(Number number) {
        return currencyFormat.format(number);
    }

    public static final String formatDecimal(Number number) {
        return decimalFormat.format(number);
    }

    public static final Number parseNumber(EditText text) {
        try {
            // parse reads a leading number, so "12abc" gives 12; text with no leading number gives
            // 0.
            return numberFormat.parse(text.getText().toString());
        }
        catch (ParseException e) {
            return 0;
        }
    }
}
