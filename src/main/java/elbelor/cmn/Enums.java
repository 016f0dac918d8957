/*
 * Defines the coded attributes of a breast-ultrasound report as enums that share one numbering
 * scheme. Valued's default getValue() returns the enum's ordinal, and byValue turns a number back
 * into a constant by indexing the declaration-ordered constant array. Reordering or inserting
 * constants therefore changes every stored number. Most attribute enums print their lexicon term
 * through toString(), while Category also keeps a label-to-constant map for saved category text.
 */
package elbelor.cmn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * The coded values of a breast-ultrasound report. Each value's number, getValue(), is its place in
 * its enum, so EMPTY or none, declared first, is the lowest; toString() of an attribute is the
 * BI-RADS ultrasound lexicon term that the report prints.
 */
public final class Enums {

    private Enums() {
    }

    /** Gives every enum here getValue(), its declaration place. */
    public interface Valued {
        /**
         * Every enum already has ordinal(), so declaring it here lets the default method call it
         * and enums implement Valued with no extra code.
         */
        int ordinal();

        default int getValue() {
            return ordinal();
        }
    }

    /** The constant whose getValue() is value; throws for a number outside the enum. */
    public static <E extends Enum<E>> E byValue(Class<E> type, int value) {
        // getEnumConstants() lists constants in declaration order, so the array index equals the
        // ordinal. For example, byValue(Category.class, 5) returns C4B. A negative value or one at
        // or past the count throws ArrayIndexOutOfBoundsException.
        return type.getEnumConstants()[value];
    }

    public enum AnatomicalPlane implements Valued {
        /**
         * No getType here; the values are AXIAL 0 through ANTIRADIAL 3, and byValue converts
         * numbers back.
         */
        AXIAL, SAGITTAL, RADIAL, ANTIRADIAL
    }

    public enum SegType implements Valued {
        /**
         * The values are AI 0, CUSTOM 1, _ALL_ 2 and _NONE_ 3, so getType(3) gives _NONE_.
         */
        AI, CUSTOM, _ALL_, _NONE_;

        public static SegType getType(int value) {
            return byValue(SegType.class, value);
        }
    }

    public enum ProposeOfStudy implements Valued {
        /**
         * toString() gives the display term such as "Follow-up", while name() still gives
         * FOLLOW_UP for code that needs the constant name.
         */
        SCREENING("Screening"), DIAGNOSTIC("Diagnostic"), FOLLOW_UP("Follow-up");

        private final String term;

        ProposeOfStudy(String term) {
            this.term = term;
        }

        public static ProposeOfStudy getType(int value) {
            return byValue(ProposeOfStudy.class, value);
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum BreastComposition implements Valued {
        HOMOGENEOUS_FAT("homogeneous background echotexture - fat"),
        HOMOGENEOUS_FIBROGLANDULAR("homogeneous background echotexture - fibroglandular"),
        HEREROGENEOUS("heterogeneous background echotexture");

        private final String term;

        BreastComposition(String term) {
            this.term = term;
        }

        public static BreastComposition getType(int value) {
            return byValue(BreastComposition.class, value);
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum DuctDilatration implements Valued {
        NONE("none"), PRESENT("present");

        private final String term;

        DuctDilatration(String term) {
            this.term = term;
        }

        public static DuctDilatration getType(int value) {
            return byValue(DuctDilatration.class, value);
        }

        @Override
        public String toString() {
            return term;
        }
    }

    /** toString() is the label printed after "Cat. "; C0 stands for no category. */
    public enum Category implements Valued {
        /**
         * Labels differ from the constant names, as in C4A printing "4A". C0 and C1 carry no
         * colour, so getColor() returns null for them.
         */
        C0("0", null), C1("1", null), C2("2", Color.web("#4caf50")), C3("3", Color.web("#ffeb3b")),
        C4A("4A", Color.web("#ffb74d")), C4B("4B", Color.web("#ff9800")), C4C("4C", Color.web("#f4511e")),
        C5("5", Color.web("#d32f2f")), C6("6", Color.web("#8e24aa"));

        /** Saved category text (the label) to its constant. */
        public static final Map<String, Category> typeMapping;

        static {
            // Every label is distinct, so no entry overwrites another. Looking up text outside the
            // labels, such as "4D", returns null from typeMapping.get.
            Map<String, Category> map = new HashMap<>();
            for (Category c : values()) {
                map.put(c.label, c);
            }
            // The map is wrapped unmodifiable, so callers cannot add or replace label mappings.
            typeMapping = Collections.unmodifiableMap(map);
        }

        private final String label;
        private final Color color;

        Category(String label, Color color) {
            this.label = label;
            this.color = color;
        }

        public static Category getType(int value) {
            return byValue(Category.class, value);
        }

        /** The legend swatch; null for a category without one. */
        public Color getColor() {
            return color;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Nature implements Valued {
        /**
         * EMPTY, at value 0, prints as an empty string, so an unset attribute adds no text to the
         * printed report. This enum and those after it have no getType, so numbers convert through
         * byValue.
         */
        EMPTY(""), MASS("mass"), NODULE("nodule"), NON_MASS_LESION("non-mass lesion"), LESION("lesion");

        private final String term;

        Nature(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum Shape implements Valued {
        EMPTY(""), OVAL("oval"), ROUND("round"), LOBULATED("lobulated"), IRREGULAR("irregular");

        private final String term;

        Shape(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum Orientation implements Valued {
        EMPTY(""), PARALLEL("parallel"), NOT_PARALLEL("not parallel");

        private final String term;

        Orientation(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum Margin implements Valued {
        /**
         * The term printed for ANGULATED is "angular", not the constant name.
         */
        EMPTY(""), CIRCUMSCRIBED("circumscribed"), INDISTINCT("indistinct"), ANGULATED("angular"),
        MICROLOBULATED("microlobulated"), SPICULATED("spiculated");

        private final String term;

        Margin(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum EchoPattern implements Valued {
        EMPTY(""), ANECHOIC("anechoic"), HYPOECHOIC("hypoechoic"), ISOECHOIC("isoechoic"),
        HYPERECHOIC("hyperechoic"), COMPLEX_CYSTIC_AND_SOLID("complex cystic and solid"),
        HETEROGENEOUS("heterogeneous");

        private final String term;

        EchoPattern(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum LesionBoundary implements Valued {
        EMPTY(""), ABRUPT_INTERFACE("abrupt interface"), ECHOGENIC_HALO("echogenic halo");

        private final String term;

        LesionBoundary(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum AcousticPosterior implements Valued {
        /**
         * These terms include the word "posterior", so callers print them without adding it.
         */
        EMPTY(""), NO_POSTERIOR_FEATURES("no posterior features"), ENHANCEMENT("posterior enhancement"),
        SHADOWING("posterior shadowing"), COMBINED_PATTERN("combined posterior pattern");

        private final String term;

        AcousticPosterior(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum Calcification implements Valued {
        EMPTY(""), IN_MASS("calcifications in a mass"), OUTSIDE_MASS("calcifications outside of a mass"),
        INTRADUCTAL("intraductal calcifications");

        private final String term;

        Calcification(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum LymphNode implements Valued {
        EMPTY(""), INTRAMAMMARY("intramammary lymph node"), AXILLARY("abnormal axillary lymph node");

        private final String term;

        LymphNode(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum Vascularity implements Valued {
        EMPTY(""), ABSENT("absent vascularity"), INTERNAL("internal vascularity"), VESSELS_IN_RIM("vessels in rim");

        private final String term;

        Vascularity(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum SurroundingTissue implements Valued {
        EMPTY(""), ARCHITECTURAL_DISTORTION("architectural distortion"), DUCT_CHANGES("duct changes"),
        SKIN_THICKENING("skin thickening"), SKIN_RETRACTION("skin retraction"), EDEMA("edema");

        private final String term;

        SurroundingTissue(String term) {
            this.term = term;
        }

        @Override
        public String toString() {
            return term;
        }
    }

    public enum AssociatedFeature implements Valued {
        /**
         * Unlike the others, this enum keeps toString() as the constant name, and the capitalised
         * text comes only from getDescription().
         */
        EMPTY(""), ARCHITECTURAL_DISTORTION("Architectural distortion"), DUCT_CHANGES("Duct changes"),
        SKIN_CHANGES("Skin changes"), EDEMA("Edema"), CALCIFICATION("Calcification");

        private final String description;

        AssociatedFeature(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
