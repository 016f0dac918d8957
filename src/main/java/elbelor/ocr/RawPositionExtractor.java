package elbelor.ocr;

import java.util.OptionalDouble;

/**
 * Values read straight from the raw OCR text.
 */
public final class RawPositionExtractor {

    private RawPositionExtractor() {
    }

    /** The clock with minutes (10:30 gives 10.5, 10H gives 10); empty when none or outside 1 to 12. */
    public static OptionalDouble extractClockDirection(String text) {
        double clock = OCRParsingUtil.findClock(text, OCRParsingConfig.getDirectionMark());
        return clock < 0 ? OptionalDouble.empty() : OptionalDouble.of(clock);
    }
}
