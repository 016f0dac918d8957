package elbelor.rpt;

/**
 * Plausible lesion sizes and nipple distances, in cm.
 */
public final class MassMeasurementBounds {
    public static final double MAX_CM = 30.0;

    private MassMeasurementBounds() {
    }

    /** Finite, not negative and at most 30 cm; 0 means "no size" and is valid. */
    public static boolean isValidSizeCm(double cm) {
        return Double.isFinite(cm) && cm >= 0 && cm <= MAX_CM;
    }

    public static boolean isValidDistanceCm(double cm) {
        return isValidSizeCm(cm);
    }
}
