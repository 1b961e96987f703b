/*
 * Turns a list of strings into one line of delimited text on a Writer, through the shared encoder
 * instance. Each value has embedded double quotes doubled and is wrapped in the chosen quote
 * character, unless that character is a space; values are joined by the delimiter and the line
 * ends with a newline. writeRowDefault lets a caller swap in a comma and a double quote by bits of
 * a mask.
 */
package app.invoice.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public final class CsvWriter {
    public static final RowEncoder encoder = new RowEncoder(null);

    public static final class RowEncoder {
        public RowEncoder(DefaultConstructorMarker marker) {
            this();
        }

        private RowEncoder() {}

        // Doubles any embedded quote characters; null becomes an empty value.
        private final String quoteIfNeeded(String value) {
            if (value == null) {
                value = "";
            }
            // Example: a"b becomes a""b; a value with no double quote is returned as it is.
            if (StringsKt.contains(value, "\"", false)) {
                return StringsKt.replace(value, "\"", "\"\"", false);
            }
            return value;
        }

        // Uses ',' as delimiter when bit 4 of the mask is set and '"' as quote when bit 8 is set.
        public static void writeRowDefault(RowEncoder rowEncoder, Writer w, List<String> values, char delimiter, char quote, int mask, Object unused) throws IOException {
            // Example: mask 12 sets both bits and writes with ',' and '"'; mask 4 gives ',' but
            // keeps the quote passed in.
            rowEncoder.writeRow(w, values, (mask & 4) != 0 ? ',' : delimiter, (mask & 8) != 0 ? '"' : quote);
        }

        public final void writeRow(Writer w, List<String> values, char delimiter, char quote) throws IOException {
            // The line is built in full and appended to the writer in one call; an empty list
            // writes only the newline.
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String value : values) {
                if (!first) {
                    builder.append(delimiter);
                }
                // a space as quote character writes the values unquoted
                if (quote == ' ') {
                    builder.append(quoteIfNeeded(value));
                } else {
                    builder.append(quote);
                    builder.append(quoteIfNeeded(value));
                    builder.append(quote);
                }
                first = false;
            }
            w.append(builder.append("\n").toString());
        }
    }
}
