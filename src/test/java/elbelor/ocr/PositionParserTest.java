/*
 * Checks parsing of lesion position text into side, clock direction, distance and category. Also
 * checks side words and clock extraction on raw text.
 */
package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalDouble;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Enums;

class PositionParserTest {

    @Test
    void parseReadsEveryPartInAnyCase() {
        PositionParser.ParseResult result = PositionParser.parse("rt 10:30 2.5cm c4b");
        assertTrue(result.isSuccess());
        // Lower-case input is accepted. Side 2 means right, and 10:30 reads as 10.5 hours.
        assertEquals(2, result.getLeftRight());
        assertEquals(10.5, result.getDirectionClock());
        assertEquals(2.5, result.getDistanceCm());
        assertEquals(Enums.Category.C4B, result.getCategory());

        // Null input fails and gives side 0.
        PositionParser.ParseResult nothing = PositionParser.parse(null);
        assertFalse(nothing.isSuccess());
        assertEquals(0, nothing.getLeftRight());
        // An unknown category such as C9 falls back to C0.
        assertEquals(Enums.Category.C0, PositionParser.parse("RT 3CM C9").getCategory());
    }

    @Test
    void sideWordsAndRawClock() {
        assertEquals(1, PositionParser.resolveLeftRight("Left breast"));
        assertEquals(2, PositionParser.resolveLeftRight("우측 유방"));
        // A side word counts only as a whole word, so bright does not give right.
        assertEquals(0, PositionParser.resolveLeftRight("bright spot"));
        assertEquals(OptionalDouble.of(9.0), RawPositionExtractor.extractClockDirection("RT SA 9H"));
        // Hours 13 and 0 give no direction.
        assertEquals(OptionalDouble.empty(), RawPositionExtractor.extractClockDirection("RT 13:00"));
        assertEquals(OptionalDouble.empty(), RawPositionExtractor.extractClockDirection("RT 0H"));
    }
}
