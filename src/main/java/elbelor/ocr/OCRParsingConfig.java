package elbelor.ocr;

import elbelor.rpt.ReportStyle;

/**
 * The markers that position text is read with: the side words, the clock marker ("10H") and the
 * distance marker ("3CM"). Case does not matter. They are read at every call, so a new profile
 * applies on the next one.
 */
public final class OCRParsingConfig {
    private static final String DEFAULT_LEFT = "LT";
    private static final String DEFAULT_RIGHT = "RT";
    private static final String DEFAULT_DIRECTION = "H";
    private static final String DEFAULT_DISTANCE = "CM";

    private static volatile String leftBreast = DEFAULT_LEFT;
    private static volatile String rightBreast = DEFAULT_RIGHT;
    private static volatile String directionMark = DEFAULT_DIRECTION;
    private static volatile String distanceMark = DEFAULT_DISTANCE;

    private OCRParsingConfig() {
    }

    public static String getLeftBreast() {
        return leftBreast;
    }

    public static String getRightBreast() {
        return rightBreast;
    }

    public static String getDirectionMark() {
        return directionMark;
    }

    public static String getDistanceMark() {
        return distanceMark;
    }

    /** The profile's markers where it names them, the defaults elsewhere (and for null). */
    public static void setActiveProfile(ReportStyle style) {
        leftBreast = orDefault(style == null ? null : style.getLeftBreastMark(), DEFAULT_LEFT);
        rightBreast = orDefault(style == null ? null : style.getRightBreastMark(), DEFAULT_RIGHT);
        directionMark = orDefault(style == null ? null : style.getDirectionMark(), DEFAULT_DIRECTION);
        distanceMark = orDefault(style == null ? null : style.getDistanceMark(), DEFAULT_DISTANCE);
    }

    private static String orDefault(String marker, String def) {
        return marker == null || marker.isBlank() ? def : marker.trim();
    }
}
