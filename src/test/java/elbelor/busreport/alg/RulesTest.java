/*
 * Checks the static rule helpers with hand-picked numbers: BiRadsFeatureResolver maps measurements
 * to BI-RADS descriptors, MassMergePolicy combines two lesion records' size, category and nature,
 * and DiagramSizeParser and SegmentationSizeMatcher compare typed size text with an outline. Each
 * assertion pins one branch, so moving a threshold or changing precedence fails a single line.
 */
package elbelor.busreport.alg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import elbelor.busreport.TestMasses;
import elbelor.cmn.Enums;

class RulesTest {

    @Test
    void marginChecksRunFromSpiculatedDown() {
        // Two margin angles give SPICULATED while one angle with the same other arguments gives
        // ANGULATED, so the angle count alone decides between these two.
        assertEquals(Enums.Margin.SPICULATED, BiRadsFeatureResolver.resolveMargin(List.of(50.0, 55.0), 1, 30, 25, 5, 1, 2));
        assertEquals(Enums.Margin.ANGULATED, BiRadsFeatureResolver.resolveMargin(List.of(50.0), 1, 30, 25, 5, 1, 2));
        // With no angles, raising the second argument from 1 to 5 selects MICROLOBULATED; in the
        // next line a third argument of 10 instead of 30 selects INDISTINCT.
        assertEquals(Enums.Margin.MICROLOBULATED, BiRadsFeatureResolver.resolveMargin(List.of(), 5, 30, 25, 5, 1, 2));
        assertEquals(Enums.Margin.INDISTINCT, BiRadsFeatureResolver.resolveMargin(List.of(), 1, 10, 25, 5, 1, 2));
        // Angles of 10 and 20 with zero counts match no rule and give EMPTY.
        assertEquals(Enums.Margin.EMPTY, BiRadsFeatureResolver.resolveMargin(List.of(10.0, 20.0), 0, 0, 25, 5, 1, 2));
    }

    @Test
    void featureBands() {
        assertEquals(Enums.Shape.EMPTY, BiRadsFeatureResolver.resolveShape(0.5, 0, 0.3, 0.2));
        assertEquals(Enums.Shape.ROUND, BiRadsFeatureResolver.resolveShape(0.1, 0.1, 0.3, 0.2));
        assertEquals(Enums.Orientation.NOT_PARALLEL, BiRadsFeatureResolver.resolveOrientation(1.0, 1.0));
        assertEquals(Enums.LesionBoundary.ABRUPT_INTERFACE, BiRadsFeatureResolver.resolveLesionBoundary(0, 0.5));
        // A ratio equal to the lower bound 0.8 is still ISOECHOIC, while one equal to the upper
        // bound 1.2 is already HYPERECHOIC.
        assertEquals(Enums.EchoPattern.ISOECHOIC, BiRadsFeatureResolver.resolveEchoPattern(0.8, 0.2, 0.8, 1.2));
        assertEquals(Enums.EchoPattern.HYPERECHOIC, BiRadsFeatureResolver.resolveEchoPattern(1.2, 0.2, 0.8, 1.2));
    }

    @Test
    void mergeRules() {
        // An unreadable second token leaves 3.0, and in "2x4x9" only the first two dimensions are
        // multiplied, giving 8.0.
        assertEquals(3.0, MassMergePolicy.computeSizeArea("3xabc"));
        assertEquals(8.0, MassMergePolicy.computeSizeArea("2x4x9"));
        // Both sizes have area 4, and the tie keeps the first one.
        assertEquals("2x2", MassMergePolicy.mergeSize("2x2", "1x4"));
        // A blank first size yields the second size unchanged.
        assertEquals("1.5", MassMergePolicy.mergeSize(" ", "1.5"));
        assertEquals(Enums.Category.C4A, MassMergePolicy.mergeCategory(Enums.Category.C4A, Enums.Category.C3, Enums.Category.C0));
        assertEquals(Enums.Nature.MASS, MassMergePolicy.mergeNature(Enums.Nature.MASS, Enums.Nature.LESION, 2, 2));
        // An EMPTY nature loses to MASS even though its count, 9, is larger than 1.
        assertEquals(Enums.Nature.MASS, MassMergePolicy.mergeNature(Enums.Nature.EMPTY, Enums.Nature.MASS, 9, 1));
    }

    @Test
    void sizeTextAgainstTheOutline() {
        // Only the first comma-separated token is read, and a single value is used for both
        // dimensions.
        assertArrayEquals(new double[] {2.5, 2.5}, DiagramSizeParser.parseFirstTokenDims("2.5, 1x1"));
        assertArrayEquals(new double[] {1.2, 0.8}, DiagramSizeParser.parseFirstTokenDims("1.2x0.8"));
        // The 120 by 80 pixel outline is 12 by 8 mm, that is 1.2 by 0.8 cm.
        var seg = TestMasses.rectangle(1, 0, 0, 120, 80);
        assertTrue(SegmentationSizeMatcher.matchesUserSize(seg, "1.2, 0.8"));
        // A single value of 1.0 cm is accepted, 1.2x1.2 is rejected, and null text is rejected
        // rather than throwing.
        assertTrue(SegmentationSizeMatcher.matchesUserSize(seg, "1.0"));
        assertFalse(SegmentationSizeMatcher.matchesUserSize(seg, "1.2x1.2"));
        assertFalse(SegmentationSizeMatcher.matchesUserSize(seg, null));
    }
}
