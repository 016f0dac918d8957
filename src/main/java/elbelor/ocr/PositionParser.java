/*
 * Turns one lesion position text into a ParseResult. It runs the shared side, clock and distance
 * readers with the markers OCRParsingConfig holds at the moment of the call, plus its own category
 * pattern, so a profile change takes effect on the next parse. resolveLeftRight is a separate
 * check that looks for the full words or the Korean side characters rather than the configured
 * markers.
 */
package elbelor.ocr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Enums;

/**
 * Reads side, clock, distance and a written BI-RADS category from a lesion position text.
 */
public final class PositionParser {
    /**
     * Matches a C followed by a digit 0 to 6 and an optional A, B or C, with no letter or digit
     * touching either end. It captures what follows the C: "c4a" captures "4a", which parse
     * upper-cases before the lookup.
     */
    private static final Pattern CATEGORY = Pattern.compile("(?i)(?<![A-Za-z0-9])C([0-6][ABC]?)(?![A-Za-z0-9])");
    private static final Pattern LEFT = Pattern.compile("(?i)(?<![A-Za-z])LEFT(?![A-Za-z])|좌");
    private static final Pattern RIGHT = Pattern.compile("(?i)(?<![A-Za-z])RIGHT(?![A-Za-z])|우");

    private PositionParser() {
    }

    public static ParseResult parse(String text) {
        int side = OCRParsingUtil.findSide(text, OCRParsingConfig.getLeftBreast(), OCRParsingConfig.getRightBreast());
        double clock = OCRParsingUtil.findClock(text, OCRParsingConfig.getDirectionMark());
        double distance = OCRParsingUtil.findNumberBefore(text, OCRParsingConfig.getDistanceMark());
        Enums.Category category = Enums.Category.C0;
        // A null text is matched as an empty string so the matcher never gets null. Only the first
        // category in the text counts, and a capture the mapping lacks falls back to C0.
        Matcher m = CATEGORY.matcher(text == null ? "" : text);
        if (m.find()) {
            category = Enums.Category.typeMapping.getOrDefault(m.group(1).toUpperCase(), Enums.Category.C0);
        }
        // findSide reports absence as -1. Clamping to 0 gives the 0 none, 1 left, 2 right coding
        // that getLeftRight and isSuccess rely on.
        return new ParseResult(Math.max(side, 0), clock, distance, category);
    }

    /** 1 left, 2 right from the words left/right (any case) or 좌/우; 0 when neither is there. */
    public static int resolveLeftRight(String text) {
        if (text == null) {
            return 0;
        }
        // The left word is tried first, so a text holding both "left" and "right" resolves to 1.
        // The Korean characters have no boundary check and match anywhere in the text.
        if (LEFT.matcher(text).find()) {
            return 1;
        }
        return RIGHT.matcher(text).find() ? 2 : 0;
    }

    public static final class ParseResult {
        private final int leftRight;
        private final double directionClock;
        private final double distanceCm;
        private final Enums.Category category;

        ParseResult(int leftRight, double directionClock, double distanceCm, Enums.Category category) {
            this.leftRight = leftRight;
            this.directionClock = directionClock;
            this.distanceCm = distanceCm;
            this.category = category;
        }

        /** True when any part was found. */
        public boolean isSuccess() {
            // Clock and distance use -1 for "not found", so 0 cm still counts as found. Category
            // C0 counts as nothing found, because parse also uses it for "no category".
            return leftRight != 0 || directionClock >= 0 || distanceCm >= 0 || category != Enums.Category.C0;
        }

        /** 0 none, 1 left, 2 right. */
        public int getLeftRight() {
            return leftRight;
        }

        /** Negative when not found. */
        public double getDirectionClock() {
            return directionClock;
        }

        /** Negative when not found. */
        public double getDistanceCm() {
            return distanceCm;
        }

        /** C0 when the text names none. */
        public Enums.Category getCategory() {
            return category;
        }
    }
}
