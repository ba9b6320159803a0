package app.url;

import android.net.UrlQuerySanitizer;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * UrlQuerySanitizer that tolerates malformed query strings.
 */
public class LenientQuerySanitizer extends UrlQuerySanitizer {
    /**
     * Strings with neither '+' nor '%' are returned unchanged.
     */
    public static final Pattern ENCODED_PATTERN = Pattern.compile("[+%]");

    /**
     *  Splits the query on '&' and each entry on its first '='.
     */
    @Override
    public void parseQuery(String query) {
        // Delete any prior mParameters
        clear();
        // StringTokenizer yields no empty tokens, so "a&&b" gives two entries.
        StringTokenizer tokenizer = new StringTokenizer(query, "&");
        while (tokenizer.hasMoreElements()) {
            String attributeValuePair = tokenizer.nextToken();
            if (attributeValuePair.length() > 0) {
                int assignmentPosition = attributeValuePair.indexOf('=');
                // A key without '=' is stored with a null value, which AppUrl treats as a
                // value-less flag.
                if (assignmentPosition < 0) {
                    addSanitizedEntry(unescape(attributeValuePair), null);
                } else {
                    // Splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c".
                    String parameter = attributeValuePair.substring(0, assignmentPosition);
                    String value = attributeValuePair.substring(assignmentPosition + 1);

                    parseEntry(parameter, value);
                }
            }
        }
    }

    /**
     * Unescapes '+' as a space and %XX hex sequences;
     * malformed or truncated sequences are kept as they are.
     */
    @Override
    public String unescape(String value) {
        final Matcher matcher = ENCODED_PATTERN.matcher(value);
        if (!matcher.find()) {
            // No need to unescape because the string does not have a '+' or '%'.
            return value;
        }

        final int firstEscaped = matcher.start(); // First escaped character location.
        final int length = value.length();

        final StringBuilder sb = new StringBuilder(length);
        sb.append(value.substring(0, firstEscaped)); // Append characters up to first escaped one.

        for (int i = firstEscaped; i < length; i++) {
            char c = value.charAt(i);
            switch (c) {
                case '+':
                    c = ' ';
                    break;
                case '%':
                    // Needs two characters after '%'. "%41" becomes "A", while "%4" or "%zz" stays
                    // as written. Each %XX yields one char in the range 0-255, so multi-byte
                    // sequences are not combined.
                    if (i + 2 < length) {
                        char c1 = value.charAt(i + 1); //don't increment i yet!
                        char c2 = value.charAt(i + 2);
                        if (isHexDigit(c1) && isHexDigit(c2)) {
                            c = (char) (decodeHexDigit(c1) * 16 + decodeHexDigit(c2));
                            i += 2;
                        }
                    }
                    break;
                default:
                    // Do nothing.
                    break;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
