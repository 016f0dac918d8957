/*
 * Decides whether a segmentation's bounding box agrees with a user-entered size string. It returns
 * true only when the width, or the width and height, each differ from the measured bounds by less
 * than 30 percent.
 */
package elbelor.busreport.alg;

import elbelor.busreport.dat.Segmentation;
import elbelor.util.core.NumberUtil;

/**
 * Matches segmentation bounds with user-provided size strings.
 */
public final class SegmentationSizeMatcher {

    private SegmentationSizeMatcher() {
    }

    public static boolean matchesUserSize(Segmentation seg, String size) {
        boolean result = false;
        // Turning ", " into "x" makes "1.2, 0.8" read as "1.2x0.8". A null size leaves no tokens,
        // so the result stays false.
        String normalized = size == null ? size : size.replace(", ", "x");
        String[] sizeExtend = normalized == null ? new String[0] : normalized.split(",");
        if (sizeExtend.length > 0) {
            String baseSize = sizeExtend[0];
            String[] baseSizeExtend = baseSize.split("x");
            // Segmentation bounds are in mm while user sizes are in cm.
            // Divide by 10 to align scales before numeric comparison.
            double compareSize = seg.getBoundWidthAsMm() / 10;
            double compareSizeHeight = seg.getBoundHeightAsMm() / 10;
            if (baseSizeExtend.length == 1) {
                if (isNumeric(baseSize)) {
                    double baseSizeNum = NumberUtil.safeCastDouble(baseSize);
                    // The relative error must stay under 0.3. A 12 mm width against "1.0" gives
                    // 1.2 / 1.0 - 1 = 0.2, a match, while "0.9" gives about 0.33 and fails.
                    double rate = Math.abs(compareSize / baseSizeNum - 1);
                    result = !(rate >= 0.3);
                }
            } else if (baseSizeExtend.length > 1) {
                if (isNumeric(baseSizeExtend[0]) && isNumeric(baseSizeExtend[1])) {
                    double baseSizeWidth = NumberUtil.safeCastDouble(baseSizeExtend[0]);
                    double baseSizeHeight = NumberUtil.safeCastDouble(baseSizeExtend[1]);
                    double width_rate = Math.abs(compareSize / baseSizeWidth - 1);
                    double height_rate = Math.abs(compareSizeHeight / baseSizeHeight - 1);
                    // Both axes must pass: width is compared against the first value and height
                    // against the second.
                    result = !(width_rate >= 0.3) && !(height_rate >= 0.3);
                }
            }
        }
        return result;
    }

    /**
     * Counts text as numeric whenever safeCastDouble returns without throwing
     * NumberFormatException.
     */
    private static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            NumberUtil.safeCastDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
