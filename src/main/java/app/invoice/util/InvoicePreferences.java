/*
 * Wraps the default SharedPreferences with typed getters and setters for invoice settings such as
 * bank details, currency, date format, logo, color, tax rate, numbering and a saved-invoice count.
 * The chosen currency is kept as a single index that picks matching entries from three resource
 * arrays of codes, icons and unicodes, so those arrays must stay aligned and equally long. Each
 * setter writes with commit(), which blocks until the value is stored. showAlert shows a
 * one-button dialog on the held context.
 */
package app.invoice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.velvilia.smartinvoice.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Objects;

public final class InvoicePreferences {
    public static final Companion companion = new Companion(null);
    private final Context context;
    private final String[] currencyCodes;
    private final String[] currencyIcons;
    private final String[] currencyUnicodes;
    private final SharedPreferences preferences;

    public InvoicePreferences(Context mContext) {
        this.context = mContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.preferences = preferences;
        // Entry i of these three arrays describes one currency; getCustomCurrencyIndex indexes all
        // three.
        this.currencyIcons = mContext.getResources().getStringArray(R.array.currency_icons);
        this.currencyUnicodes = mContext.getResources().getStringArray(R.array.currency_unicodes);
        this.currencyCodes = mContext.getResources().getStringArray(R.array.currency_codes);
    }

    public final String getBankDetails() {
        return this.preferences.getString("com.velvilia.BANK_DETAILS", "");
    }

    public final String getCurrencyCode() {
        // A stored index outside the arrays throws.
        return this.currencyCodes[getCustomCurrencyIndex()];
    }

    public final int getCustomCurrencyIndex() {
        // Unset, the entry of the currency the money formats keep (the locale's), else the first.
        int index = this.preferences.getInt("com.velvilia.CUSTOM_CURRENCY", -1);
        // Example: stored 3 returns 3; unset, with the locale's code at position 5 of the codes
        // array, returns 5; a code absent from the array gives indexOf -1, raised to 0.
        return index != -1 ? index : Math.max(0, Arrays.asList(this.currencyCodes).indexOf(NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode()));
    }

    public final String getCurrencyIcon() {
        return this.currencyIcons[getCustomCurrencyIndex()];
    }

    public final String getCurrencyUnicode() {
        return this.currencyUnicodes[getCustomCurrencyIndex()];
    }

    public final String getDateFormat() {
        String value = this.preferences.getString("com.velvilia.DATE_FORMAT", "MMM d, yyyy");
        Objects.requireNonNull(value);
        return value;
    }

    public final String getForwardEmail() {
        String value = this.preferences.getString("com.velvilia.FORWARD", "");
        Objects.requireNonNull(value);
        return value;
    }

    public final String getLogoUri() {
        return this.preferences.getString("com.velvilia.LOGO_URI", "");
    }

    public final int getInvoiceColor() {
        return this.preferences.getInt("com.velvilia.INVOICE_COLOR", ContextCompat.getColor(this.context, R.color.invoice_default_color));
    }

    // 0 for a JPEG logo, 1 for any other type
    public final int getLogoFormat() {
        String type = this.preferences.getString("com.velvilia.LOGO_IMAGE_TYPE", "");
        Objects.requireNonNull(type);
        String lowerType = type.toLowerCase();
        int format = 0;
        // Checks "jpeg" then "jpg", ignoring case: "image/JPEG" and "logo.jpg" give 0, while
        // "image/png" or an unset type give 1.
        if (!StringsKt.contains(lowerType, "jpeg", false)) {
            lowerType = type.toLowerCase();
            format = StringsKt.contains(lowerType, "jpg", false) ? 0 : 1;
        }
        return format;
    }

    public final int getNextInvoiceNumber() {
        // Stored as text; whitespace is stripped before parsing, so " 4 2 " becomes 42 and returns
        // 43. The unset default "0" returns 1, and blank, non-numeric or beyond-int text also
        // returns 1.
        String recent = this.preferences.getString("com.velvilia.RECENT_INVOICE_NUMBER", "0");
        Objects.requireNonNull(recent);
        try {
            String digits = new Regex("\\s+").replace(recent, "");
            if (TextUtils.isEmpty(digits)) {
                return 1;
            }
            int number = Integer.parseInt(digits);
            return number + 1;
        }
        catch (NumberFormatException e) {
            return 1;
        }
    }

    public final double getTaxRate() {
        // Kept as the double's 64-bit pattern in a long, since SharedPreferences has no double
        // type; unset reads as 0.0.
        return Double.longBitsToDouble(this.preferences.getLong("com.velvilia.TAX_RATE", Double.doubleToLongBits(0.0)));
    }

    public final int getTotalInvoicesSaved() {
        return this.preferences.getInt("com.velvilia.TOTAL_INVOICES_SAVED", 0);
    }

    public final boolean hasCustomCurrency() {
        // -1 means no currency was ever chosen; setCustomCurrency(-1) also reads as none.
        int index = this.preferences.getInt("com.velvilia.CUSTOM_CURRENCY", -1);
        boolean hasCurrency = false;
        if (index != -1) {
            hasCurrency = true;
        }
        return hasCurrency;
    }

    public final void incrementInvoicesSaved() {
        // Adds one to the stored count, starting from 0 when unset, so the first save stores 1.
        int count = this.getTotalInvoicesSaved();
        int increment = 1;
        count += increment;
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("com.velvilia.TOTAL_INVOICES_SAVED", count);
        editor.commit();
    }

    public final void setBankDetails(String mBankDetails) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("com.velvilia.BANK_DETAILS", mBankDetails);
        editor.commit();
    }

    public final void setCustomCurrency(int mIndex) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Stored without checks; the code, icon and unicode getters index arrays with it, so it
        // must be -1 or a valid index.
        editor.putInt("com.velvilia.CUSTOM_CURRENCY", mIndex);
        editor.commit();
    }

    public final void setDateFormat(String mDateFormat) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("com.velvilia.DATE_FORMAT", mDateFormat);
        editor.commit();
    }

    public final void setForwardEmail(String email) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("com.velvilia.FORWARD", email);
        editor.commit();
    }

    public final void setInvoiceColor(int mColor) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt("com.velvilia.INVOICE_COLOR", mColor);
        editor.commit();
    }

    public final void setLogo(String mUri, String mType) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // A null URI is stored as "", the value getLogoUri returns when unset; a null type removes
        // the type entry, which getLogoFormat reads as 1.
        if (mUri == null) {
            mUri = "";
        }
        editor.putString("com.velvilia.LOGO_URI", mUri);
        editor.putString("com.velvilia.LOGO_IMAGE_TYPE", mType);
        editor.commit();
    }

    public final void setRecentInvoiceNumber(String mRecentInvoiceNumber) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("com.velvilia.RECENT_INVOICE_NUMBER", mRecentInvoiceNumber);
        editor.commit();
    }

    public final void setTaxRate(double mTaxRate) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Raw bits pair with longBitsToDouble in getTaxRate, so the rate reads back exactly, e.g.
        // 7.5 as 7.5.
        editor.putLong("com.velvilia.TAX_RATE", Double.doubleToRawLongBits(mTaxRate));
        editor.commit();
    }

    public final void showAlert(String title, String message) {
        // The context must be able to host a dialog, such as an Activity; the OK button has no
        // listener and only dismisses.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AlertDialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(this.context.getString(R.string.ok), null);
        builder.create().show();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
