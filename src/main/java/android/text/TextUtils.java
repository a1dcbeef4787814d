/*
 * Holds a null-tolerant emptiness test and a delimiter join.
 */
package android.text;

/** Helpers for character sequences. */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static String join(CharSequence delimiter, Object[] tokens) {
        StringBuilder sb = new StringBuilder();
        // The delimiter goes only between tokens: join(", ", [a, b]) gives "a, b", and an empty
        // array gives an empty string.
        for (int i = 0; i < tokens.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(tokens[i]);
        }
        return sb.toString();
    }
}
