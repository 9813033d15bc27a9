// Replacement for the text helper library the app was built with, which is not served: turns
// text into printable ASCII, as an IGC header line needs.
package lib.text.util;

import java.text.Normalizer;

public final class TextConverter {

    private TextConverter() {
    }

    /** Drops accents, then replaces what is still not printable ASCII with '_'; null gives "". */
    public static String convert(String text) {
        if (text == null) return "";
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replaceAll("[^\\x20-\\x7E]", "_");
    }
}
