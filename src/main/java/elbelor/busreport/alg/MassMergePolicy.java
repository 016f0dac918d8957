/*
 * Combines a diagram's current mass attributes with values from a model, keeping whichever ranks
 * higher under a per-attribute severity order. Nature, echo pattern and shape are compared through
 * private severity functions that map null to zero. Category and size use their own rules, and
 * size strings are ranked by the area that computeSizeArea derives. In every merge a tie keeps the
 * current value. The exception is nature, where a different value of equal severity wins if its
 * caller-supplied area is larger.
 */
package elbelor.busreport.alg;

import java.util.regex.Pattern;

import elbelor.cmn.Enums;

/**
 * Policy helpers for merging model-level mass attributes into diagram-level
 * final values.
 */
public final class MassMergePolicy {

    private MassMergePolicy() {
    }

    /**
     * Computes the size area used by merge comparisons.
     * Supports "WxH" and single-number ("W") sizes.
     */
    public static double computeSizeArea(String size) {
        if (size == null || size.isBlank()) {
            return 0.0d;
        }
        // Only the first two parts count, and non-positive or unparsable parts are skipped. So
        // "2x3" gives 6, "4" gives 4, "2x3x4" gives 6, "3x-1" gives 3 and "axb" gives 0.
        String[] parts = size.split("[xX]");
        double result = 0.0d;
        int validCount = 0;
        for (int i = 0; i < Math.min(2, parts.length); i++) {
            try {
                double v = Double.parseDouble(parts[i].trim());
                if (v <= 0.0d) {
                    continue;
                }
                if (validCount == 0) {
                    result = v;
                } else {
                    result = result * v;
                }
                validCount++;
            } catch (NumberFormatException ignored) {
                // ignore and continue with next part
            }
        }
        return validCount > 0 ? result : 0.0d;
    }

    /**
     * Merges nature by severity; for same severity, prefer larger area.
     */
    public static Enums.Nature mergeNature(Enums.Nature current, Enums.Nature model, double currentArea,
            double modelArea) {
        // NODULE, NON_MASS_LESION and LESION rank the same as MASS, so switching among them
        // depends only on the area comparison.
        int modelSeverity = natureMergeSeverity(model);
        int currentSeverity = natureMergeSeverity(current);
        if (modelSeverity > currentSeverity) {
            return model;
        }
        if (modelSeverity == currentSeverity
                && model != current
                && modelArea > currentArea) {
            return model;
        }
        return current;
    }

    public static Enums.EchoPattern mergeEcho(Enums.EchoPattern current, Enums.EchoPattern model) {
        return echoMergeSeverity(model) > echoMergeSeverity(current) ? model : current;
    }

    public static Enums.Shape mergeShape(Enums.Shape current, Enums.Shape model) {
        return shapeMergeSeverity(model) > shapeMergeSeverity(current) ? model : current;
    }

    /**
     * Merges BI-RADS category with numeric-category priority rules.
     *
     * @param fallbackWhenBothNonNumeric value returned when both are non-numeric
     *                                   and not identical.
     */
    public static Enums.Category mergeCategory(
            Enums.Category current,
            Enums.Category model,
            Enums.Category fallbackWhenBothNonNumeric) {
        // Both arguments are dereferenced through toString, so neither may be null. A category
        // counts as numeric when its text contains any digit.
        Pattern numericPattern = Pattern.compile("[0-9]+");
        boolean modelHasDigits = numericPattern.matcher(model.toString()).find();
        boolean currentHasDigits = numericPattern.matcher(current.toString()).find();
        if (modelHasDigits) {
            if (currentHasDigits) {
                // Between two numeric categories the higher value wins and a tie keeps current. A
                // numeric category always beats a non-numeric one.
                return model.getValue() > current.getValue() ? model : current;
            }
            return model;
        }
        if (currentHasDigits) {
            return current;
        }
        if (current == model) {
            return model;
        }
        if (current != null) {
            return fallbackWhenBothNonNumeric;
        }
        return model;
    }

    public static String mergeSize(String currentSize, String modelSize) {
        String thisSize = currentSize == null ? "" : currentSize;
        String modelStr = modelSize == null ? "" : modelSize;
        // Null sizes are treated as empty. A blank current size takes the model's; otherwise the
        // model's replaces it only when its area is strictly larger. So current "4" against model
        // "2x3" yields "2x3", since 6 > 4.
        if (thisSize.isBlank()) {
            thisSize = modelStr;
        } else if (!modelStr.isBlank()
                && !thisSize.equals(modelStr)
                && computeSizeArea(modelStr) > computeSizeArea(thisSize)) {
            thisSize = modelStr;
        }
        if (thisSize == null) {
            return "";
        }
        return thisSize;
    }

    private static int shapeMergeSeverity(Enums.Shape shape) {
        if (shape == null) {
            return 0;
        }
        // Ranks shapes OVAL < ROUND < LOBULATED < IRREGULAR. EMPTY and any other constant score 0
        // and never replace a current value.
        switch (shape) {
            case OVAL:
                return 1;
            case ROUND:
                return 2;
            case LOBULATED:
                return 3;
            case IRREGULAR:
                return 4;
            case EMPTY:
            default:
                return 0;
        }
    }

    private static int echoMergeSeverity(Enums.EchoPattern echo) {
        if (echo == null) {
            return 0;
        }
        return echo.getValue();
    }

    private static int natureMergeSeverity(Enums.Nature nature) {
        if (nature == null) {
            return 0;
        }
        if (nature == Enums.Nature.NODULE) {
            return Enums.Nature.MASS.getValue();
        }
        if (nature == Enums.Nature.NON_MASS_LESION || nature == Enums.Nature.LESION) {
            return Enums.Nature.MASS.getValue();
        }
        return nature.getValue();
    }
}
