/*
 * Maps scalar lesion measurements to BI-RADS descriptor enums, one static method per descriptor.
 * The caller supplies every threshold except the two fixed margin angles. Each method first
 * returns the EMPTY value for a sentinel input (zero, or a negative halo intensity). Otherwise it
 * tests its thresholds in a fixed order, so the first matching rule decides the result. The
 * methods share no state and can be called in any order.
 */
package elbelor.busreport.alg;

import java.util.List;

import elbelor.cmn.Enums;

/**
 * Pure BI-RADS feature resolution rules without geometry dependencies.
 */
public final class BiRadsFeatureResolver {

    /**
     * Margin angles below this count as angular, and any angle below the spicular limit is counted
     * as both.
     */
    private static final double ANGULAR_MIN_ANGLE = 90.0d;
    private static final double SPICULAR_MIN_ANGLE = 60.0d;

    private BiRadsFeatureResolver() {
    }

    public static Enums.Shape resolveShape(
            double irregularity,
            double ovality,
            double irregularThreshold,
            double ovalityThreshold) {
        // A zero in either measure marks missing data. Irregularity is tested before ovality, so
        // with irregularity 0.4 over a threshold of 0.3 the result is IRREGULAR whatever the
        // ovality.
        if (irregularity == 0.0d || ovality == 0.0d) {
            return Enums.Shape.EMPTY;
        }
        if (irregularity > irregularThreshold) {
            return Enums.Shape.IRREGULAR;
        }
        if (ovality > ovalityThreshold) {
            return Enums.Shape.OVAL;
        }
        return Enums.Shape.ROUND;
    }

    public static Enums.Orientation resolveOrientation(double sizeRatio, double orientationThreshold) {
        if (sizeRatio == 0.0d) {
            return Enums.Orientation.EMPTY;
        }
        return sizeRatio > orientationThreshold ? Enums.Orientation.PARALLEL : Enums.Orientation.NOT_PARALLEL;
    }

    public static Enums.Margin resolveMargin(
            List<Double> marginAngles,
            int convexDefectCount,
            double sharpness,
            int sharpnessThreshold,
            int lobulateCountThreshold,
            int angularCountThreshold,
            int spicularCountThreshold) {
        int angularCount = 0;
        int spicularCount = 0;
        // Counting runs before the empty check, so a null list or a null element throws even when
        // the result would be EMPTY. An angle of 45 raises both counts.
        for (Double angle : marginAngles) {
            if (angle < ANGULAR_MIN_ANGLE) {
                angularCount++;
            }
            if (angle < SPICULAR_MIN_ANGLE) {
                spicularCount++;
            }
        }

        if (convexDefectCount == 0 && sharpness == 0.0d) {
            return Enums.Margin.EMPTY;
        }
        // Rules are ranked: spiculation beats angulation, then convex-defect lobulation, then
        // sharpness. The margin is INDISTINCT only when none of them reaches its threshold.
        if (spicularCount >= spicularCountThreshold) {
            return Enums.Margin.SPICULATED;
        }
        if (angularCount >= angularCountThreshold) {
            return Enums.Margin.ANGULATED;
        }
        if (convexDefectCount >= lobulateCountThreshold) {
            return Enums.Margin.MICROLOBULATED;
        }
        if (sharpness >= sharpnessThreshold) {
            return Enums.Margin.CIRCUMSCRIBED;
        }
        return Enums.Margin.INDISTINCT;
    }

    public static Enums.LesionBoundary resolveLesionBoundary(double haloIntensity, double haloIntensityThreshold) {
        // Only a negative intensity means no data. Zero is a real value and yields
        // ABRUPT_INTERFACE unless the threshold is negative.
        if (haloIntensity < 0.0d) {
            return Enums.LesionBoundary.EMPTY;
        }
        return haloIntensity > haloIntensityThreshold
                ? Enums.LesionBoundary.ECHOGENIC_HALO
                : Enums.LesionBoundary.ABRUPT_INTERFACE;
    }

    public static Enums.EchoPattern resolveEchoPattern(
            double massFatIntensityRatio,
            double anechoicThreshold,
            double hypoechoicThreshold,
            double isoechoicThreshold) {
        if (massFatIntensityRatio == 0.0d) {
            return Enums.EchoPattern.EMPTY;
        }
        // Thresholds are expected in ascending order. With 0.2, 0.8 and 1.2, a ratio of 0.5 fails
        // the first test and returns HYPOECHOIC.
        if (massFatIntensityRatio < anechoicThreshold) {
            return Enums.EchoPattern.ANECHOIC;
        }
        if (massFatIntensityRatio < hypoechoicThreshold) {
            return Enums.EchoPattern.HYPOECHOIC;
        }
        if (massFatIntensityRatio < isoechoicThreshold) {
            return Enums.EchoPattern.ISOECHOIC;
        }
        return Enums.EchoPattern.HYPERECHOIC;
    }
}
