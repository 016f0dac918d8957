package elbelor.busreport.alg;

import elbelor.util.core.NumberUtil;

/**
 * Parses diagram size strings (csv + WxH / single extent).
 */
public final class DiagramSizeParser {

    private DiagramSizeParser() {
    }

    /**
     * Parses dimensions from the first comma-separated token of {@code size}.
     *
     * @return {@code [width, height]}; returns {@code [0,0]} when unavailable.
     */
    public static double[] parseFirstTokenDims(String size) {
        double width = 0.0d;
        double height = 0.0d;
        if (size == null || size.isEmpty()) {
            return new double[] {0.0d, 0.0d};
        }
        String[] csv = size.split(",");
        if (csv.length < 1) {
            return new double[] {0.0d, 0.0d};
        }
        // Only the lowercase "x" separates here, unlike the area computation, which also accepts
        // "X".
        String[] dim = csv[0].split("x");
        if (dim.length < 1) {
            return new double[] {0.0d, 0.0d};
        }
        // With no "x" the single extent is used for both sides, so "2.5" gives [2.5, 2.5].
        width = NumberUtil.safeCastDouble(dim[0]);
        height = dim.length >= 2 ? NumberUtil.safeCastDouble(dim[1]) : width;
        return new double[] {width, height};
    }

}
