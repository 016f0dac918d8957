package elbelor.util.core;

/**
 * Number parsing that never throws.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    /** 0.0 for null, blank or unparsable text. */
    public static double safeCastDouble(String text) {
        return safeCastDouble(text, 0.0);
    }

    public static double safeCastDouble(String text, double def) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** 0 for null, blank or unparsable text; "8.0" gives 8. */
    public static int safeCastInt(String text) {
        return (int) safeCastDouble(text);
    }
}
