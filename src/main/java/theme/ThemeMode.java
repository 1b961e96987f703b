/*
 * The dialog indexes these by ordinal, so their order is also its list order.
 */
package theme;

/** The dark-mode setting kept under "darkMode" in the "smart_invoice" preferences. */
public enum ThemeMode {
    ON, OFF, SYSTEM
}
