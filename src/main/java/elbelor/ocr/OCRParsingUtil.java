package elbelor.ocr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of a lesion position text such as "RT 10H 3CM", "lt 2:30 4cm" or "LT AX".
 */
public final class OCRParsingUtil {
    private static final Pattern SA = word("SA|SUBAREOLAR");
    private static final Pattern AX = word("AX|AXILLA|AXILLARY");
    private static final Pattern CLOCK_MINUTES = Pattern.compile("(?<!\\d)(\\d{1,2}):(\\d{2})(?!\\d)");

    private OCRParsingUtil() {
    }

    /** Subareolar position. */
    public static boolean IsPositionSA(String position) {
        return position != null && SA.matcher(position).find();
    }

    /** Axilla position. */
    public static boolean IsPositionAX(String position) {
        return position != null && AX.matcher(position).find();
    }

    /** 1 when the left marker stands in the text as a word, 2 for the right one, -1 for neither. */
    public static int findSide(String text, String left, String right) {
        if (text == null) {
            return -1;
        }
        if (word(Pattern.quote(left)).matcher(text).find()) {
            return 1;
        }
        return word(Pattern.quote(right)).matcher(text).find() ? 2 : -1;
    }

    /**
     * The clock hour with minutes as a fraction: "10:30" gives 10.5, "10H" 10. -1 when there is
     * none or its hour is outside 1 to 12.
     */
    public static double findClock(String text, String mark) {
        if (text == null) {
            return -1;
        }
        Matcher m = CLOCK_MINUTES.matcher(text);
        if (m.find()) {
            int hour = Integer.parseInt(m.group(1));
            int minute = Integer.parseInt(m.group(2));
            return hour >= 1 && hour <= 12 && minute < 60 ? hour + minute / 60.0 : -1;
        }
        double hour = findNumberBefore(text, mark);
        return hour >= 1 && hour <= 12 ? hour : -1;
    }

    /** The number written right before the marker ("3CM", "2.5 cm"); -1 when there is none. */
    public static double findNumberBefore(String text, String mark) {
        if (text == null) {
            return -1;
        }
        Matcher m = Pattern.compile("(?i)(?<![\\d.])(\\d+(?:\\.\\d+)?)\\s*" + Pattern.quote(mark) + "(?![A-Za-z])")
                .matcher(text);
        return m.find() ? Double.parseDouble(m.group(1)) : -1;
    }

    private static Pattern word(String alternatives) {
        return Pattern.compile("(?i)(?<![A-Za-z])(?:" + alternatives + ")(?![A-Za-z])");
    }
}
