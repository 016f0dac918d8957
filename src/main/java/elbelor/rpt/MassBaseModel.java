/*
 * Holds one lesion's ultrasound descriptors and moves them to and from a Gson JsonObject. The
 * constructor first creates the twelve use flags, all true, then hands every value to set(), which
 * also serves as the bulk update path. saveJson writes each enum as its getValue() number, each
 * flag set as an array, and then one boolean per use flag. load reads the same keys back and keeps
 * the current value for any key that is absent. The legacy loader differs only in reading the two
 * categories as label text through Enums.Category.typeMapping.
 */
package elbelor.rpt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;

/**
 * One lesion's measured and described attributes, with a use flag per attribute that says whether
 * the report prints it. Enum attributes are saved as their numbers.
 */
public class MassBaseModel implements IJsonArchive {
    /**
     * Each name serves three roles: the key in useFlags, the JSON key that saveJson writes and
     * load reads, and the literal that the matching get..._B accessor looks up. Renaming an entry
     * therefore means changing that accessor's string too, or the accessor returns null.
     */
    private static final String[] USE_FLAGS = {"modifiable_category_B", "echo_pattern_B", "shape_B", "orientation_B",
            "margin_B", "lesion_boundary_B", "acoustic_posterior_B", "calcifications_B", "lymph_nodes_B",
            "vascularity_B", "surrounding_tissue_B", "associatedFeature_B"};

    /**
     * The enum fields start null. saveJson calls getValue() on each one, and read() needs a
     * non-null current value to learn the enum class, so the constructor or set() must give them
     * values first.
     */
    private Enums.AnatomicalPlane anatomicalPlane;
    private StringProperty rawSize = new SimpleStringProperty("");
    private StringProperty sizeAsMm_UserDefined = new SimpleStringProperty("");
    private Enums.Nature nature;
    private StringProperty rawPosition = new SimpleStringProperty("");
    private StringProperty position = new SimpleStringProperty("");
    /**
     * Enums.Category.C0 here stands for no user choice, and getMergedCategory then falls back to
     * category.
     */
    private Enums.Category modifiableCategory;
    private Enums.Category category;
    private Enums.EchoPattern echoPattern;
    private Enums.Shape shape;
    private Enums.Orientation orientation;
    private Enums.Margin margin;
    private Enums.LesionBoundary lesionBoundary;
    private Enums.AcousticPosterior acousticPosterior;
    /**
     * setSurroundingTissueFlags and load replace this set rather than mutating it. The setter
     * stores a copy or an empty set, so the field is not null after construction.
     */
    private EnumSet<Enums.SurroundingTissue> surroundingTissueFlags = EnumSet.noneOf(Enums.SurroundingTissue.class);
    private Enums.Calcification calcifications;
    private Enums.LymphNode lymphNodes;
    private Enums.Vascularity vascularity;
    private String segmentComment = "";
    /**
     * Written as a JSON number, and on load only overwritten when the key is present.
     */
    private double malignancy;
    /**
     * Not among the constructor's arguments, so it stays empty until setAssociatedFeatureFlags or
     * load gives it members.
     */
    private EnumSet<Enums.AssociatedFeature> associatedFeatureFlags = EnumSet.noneOf(Enums.AssociatedFeature.class);
    /** All on by default. */
    private final Map<String, BooleanProperty> useFlags = new LinkedHashMap<>();

    /**
     * useFlags is filled before set(), so every flag exists, set to true, for the object's whole
     * life. load later changes only their values, never the key set.
     */
    public MassBaseModel(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature,
                         String rawposition, String position, Enums.Category modifiableCategory, Enums.Category category,
                         Enums.EchoPattern echo_pattern, Enums.Shape shape, Enums.Orientation orientation, Enums.Margin margin,
                         Enums.LesionBoundary lesion_boundary, Enums.AcousticPosterior acoustic_posterior,
                         EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags, Enums.Calcification calcifications,
                         Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, String comment, double malignancy) {
        for (String flag : USE_FLAGS) {
            // Each flag gets its own property, so two models never share a flag.
            useFlags.put(flag, new SimpleBooleanProperty(true));
        }
        set(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern,
                shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue_flags, calcifications,
                lymph_nodes, vascularity, comment, malignancy);
    }

    /** The tissue flags are copied; null gives an empty set. */
    public void set(Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature,
                    String rawposition, String position, Enums.Category modifiableCategory, Enums.Category category,
                    Enums.EchoPattern echo_pattern, Enums.Shape shape, Enums.Orientation orientation, Enums.Margin margin,
                    Enums.LesionBoundary lesion_boundary, Enums.AcousticPosterior acoustic_posterior,
                    EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags, Enums.Calcification calcifications,
                    Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, String comment, double malignancy) {
        // Strings go into the existing properties via set(), so UI bindings on rawSize,
        // sizeAsMm_UserDefined, rawPosition and position see the new text. The enum fields are
        // plain reassignments that notify nothing.
        this.anatomicalPlane = anatomicalPlane;
        this.rawSize.set(rawsize);
        this.sizeAsMm_UserDefined.set(size);
        this.nature = nature;
        this.rawPosition.set(rawposition);
        this.position.set(position);
        this.modifiableCategory = modifiableCategory;
        this.category = category;
        this.echoPattern = echo_pattern;
        this.shape = shape;
        this.orientation = orientation;
        this.margin = margin;
        this.lesionBoundary = lesion_boundary;
        this.acousticPosterior = acoustic_posterior;
        // Goes through the setter, so a null argument becomes an empty set and the caller's set is
        // copied rather than shared.
        setSurroundingTissueFlags(surrounding_tissue_flags);
        this.calcifications = calcifications;
        this.lymphNodes = lymph_nodes;
        this.vascularity = vascularity;
        this.segmentComment = comment;
        this.malignancy = malignancy;
    }

    /** The user's category when one is set, otherwise the measured one. */
    public Enums.Category getMergedCategory() {
        // Example: with modifiableCategory C0 and category X, the result is X. Any other user
        // value wins, even one equal to category.
        return modifiableCategory != Enums.Category.C0 ? modifiableCategory : category;
    }

    @Override
    public boolean saveJson(JsonObject o) {
        // A null target reports failure without writing anything.
        if (o == null) {
            return false;
        }
        // Stored as the number getValue() returns; read() maps that number back through
        // Enums.byValue.
        o.addProperty("anatomicalPlane", anatomicalPlane.getValue());
        o.addProperty("rawSize", rawSize.get());
        o.addProperty("size", sizeAsMm_UserDefined.get());
        o.addProperty("nature", nature.getValue());
        o.addProperty("rawPosition", rawPosition.get());
        o.addProperty("position", position.get());
        o.addProperty("modifiableCategory", modifiableCategory.getValue());
        o.addProperty("category", category.getValue());
        o.addProperty("echoPattern", echoPattern.getValue());
        o.addProperty("shape", shape.getValue());
        o.addProperty("orientation", orientation.getValue());
        o.addProperty("margin", margin.getValue());
        o.addProperty("lesionBoundary", lesionBoundary.getValue());
        o.addProperty("acousticPosterior", acousticPosterior.getValue());
        // values() turns each flag set into a JSON array. An empty set writes an empty array,
        // which load reads back as an empty set rather than keeping the old one.
        o.add("surroundingTissue", values(surroundingTissueFlags));
        o.addProperty("calcifications", calcifications.getValue());
        o.addProperty("lymphNodes", lymphNodes.getValue());
        o.addProperty("vascularity", vascularity.getValue());
        o.addProperty("segmentComment", segmentComment);
        o.addProperty("malignancy", malignancy);
        o.add("associatedFeature", values(associatedFeatureFlags));
        // LinkedHashMap iteration keeps USE_FLAGS order, so the twelve booleans are always written
        // in the same order after the attributes.
        useFlags.forEach((name, flag) -> o.addProperty(name, flag.get()));
        return true;
    }

    @Override
    public boolean loadJson(JsonObject o) {
        // Current format: both categories are numbers, like every other enum.
        return load(o, false);
    }

    /** Reports written before 2022-09-16 saved the two categories as their label text ("4A"). */
    @Deprecated
    public boolean loadJson_legacy(JsonObject o) {
        // Reads exactly as loadJson does, except for the two category keys.
        return load(o, true);
    }

    /**
     * Merges o into this model: each key that is present replaces its field, and each absent key
     * leaves its field alone. Loading a partial object over a filled model therefore keeps the
     * rest. A value of the wrong JSON type throws inside the try and returns false. Fields
     * assigned before the failing key keep their new values.
     */
    private boolean load(JsonObject o, boolean categoryAsLabel) {
        if (o == null) {
            return false;
        }
        try {
            anatomicalPlane = read(o, "anatomicalPlane", anatomicalPlane);
            rawSize.set(BaseReportData.text(o, "rawSize", rawSize.get()));
            sizeAsMm_UserDefined.set(BaseReportData.text(o, "size", sizeAsMm_UserDefined.get()));
            nature = read(o, "nature", nature);
            rawPosition.set(BaseReportData.text(o, "rawPosition", rawPosition.get()));
            position.set(BaseReportData.text(o, "position", position.get()));
            if (categoryAsLabel) {
                // A label missing from typeMapping keeps the current category instead of failing.
                modifiableCategory = Enums.Category.typeMapping.getOrDefault(BaseReportData.text(o, "modifiableCategory", ""), modifiableCategory);
                category = Enums.Category.typeMapping.getOrDefault(BaseReportData.text(o, "category", ""), category);
            } else {
                modifiableCategory = read(o, "modifiableCategory", modifiableCategory);
                category = read(o, "category", category);
            }
            echoPattern = read(o, "echoPattern", echoPattern);
            shape = read(o, "shape", shape);
            orientation = read(o, "orientation", orientation);
            margin = read(o, "margin", margin);
            lesionBoundary = read(o, "lesionBoundary", lesionBoundary);
            acousticPosterior = read(o, "acousticPosterior", acousticPosterior);
            // readSet returns a fresh set when the key exists, so an empty array clears the flags.
            // An absent key keeps the existing set object.
            surroundingTissueFlags = readSet(o, "surroundingTissue", Enums.SurroundingTissue.class, surroundingTissueFlags);
            calcifications = read(o, "calcifications", calcifications);
            lymphNodes = read(o, "lymphNodes", lymphNodes);
            vascularity = read(o, "vascularity", vascularity);
            segmentComment = BaseReportData.text(o, "segmentComment", segmentComment);
            // Checked separately because a double has no enum to read through read().
            if (o.has("malignancy")) {
                malignancy = o.get("malignancy").getAsDouble();
            }
            associatedFeatureFlags = readSet(o, "associatedFeature", Enums.AssociatedFeature.class, associatedFeatureFlags);
            // A missing flag key reads as true, matching the default. Example: an object with
            // shape_B false and no margin_B leaves shape off and margin on.
            useFlags.forEach((name, flag) -> flag.set(!o.has(name) || o.get(name).getAsBoolean()));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonArray values(EnumSet<? extends Enum<?>> set) {
        JsonArray array = new JsonArray();
        // Each element is written as its ordinal(), in the set's natural enum order.
        set.forEach(e -> array.add(e.ordinal()));
        return array;
    }

    private static <E extends Enum<E>> E read(JsonObject o, String key, E current) {
        // current supplies both the fallback and, through getDeclaringClass(), the enum type. It
        // must not be null when the key is present; the resulting exception is caught by load(),
        // which returns false.
        return o.has(key) ? Enums.byValue(current.getDeclaringClass(), o.get(key).getAsInt()) : current;
    }

    /**
     * Unlike read(), this takes the enum class explicitly, so it works even when current is empty.
     */
    private static <E extends Enum<E>> EnumSet<E> readSet(JsonObject o, String key, Class<E> type, EnumSet<E> current) {
        if (!o.has(key)) {
            return current;
        }
        EnumSet<E> set = EnumSet.noneOf(type);
        for (JsonElement e : o.getAsJsonArray(key)) {
            set.add(Enums.byValue(type, e.getAsInt()));
        }
        return set;
    }

    // ---- accessors

    public StringProperty getRawSize() {
        // Returns the live property, so callers can bind to it and later set() calls reach them.
        return rawSize;
    }

    public StringProperty getSizeAsMm_UserDefined() {
        return sizeAsMm_UserDefined;
    }

    /**
     * Replaces the property object, not its text. Bindings made on the earlier object stay on it,
     * and later set() and load calls write into the new one.
     */
    public void setSizeAsMm_UserDefined(StringProperty size) {
        this.sizeAsMm_UserDefined = size;
    }

    public StringProperty getRawPosition() {
        return rawPosition;
    }

    public StringProperty getPosition() {
        return position;
    }

    public void setPosition(StringProperty position) {
        // Same as setSizeAsMm_UserDefined: swaps the property object that set() and load write
        // into.
        this.position = position;
    }

    public Enums.AnatomicalPlane getAnatomicalPlane() {
        return anatomicalPlane;
    }

    public void setAnatomicalPlane(Enums.AnatomicalPlane anatomicalPlane) {
        this.anatomicalPlane = anatomicalPlane;
    }

    public Enums.Nature getNature() {
        return nature;
    }

    public void setNature(Enums.Nature nature) {
        this.nature = nature;
    }

    public Enums.Category getModifiableCategory() {
        return modifiableCategory;
    }

    public void setModifiableCategory(Enums.Category modifiableCategory) {
        this.modifiableCategory = modifiableCategory;
    }

    public Enums.Category getCategory() {
        return category;
    }

    public void setCategory(Enums.Category category) {
        this.category = category;
    }

    public Enums.EchoPattern getEchoPattern() {
        return echoPattern;
    }

    public void setEchoPattern(Enums.EchoPattern echoPattern) {
        this.echoPattern = echoPattern;
    }

    public Enums.Shape getShape() {
        return shape;
    }

    public void setShape(Enums.Shape shape) {
        this.shape = shape;
    }

    public Enums.Orientation getOrientation() {
        return orientation;
    }

    public void setOrientation(Enums.Orientation orientation) {
        this.orientation = orientation;
    }

    public Enums.Margin getMargin() {
        return margin;
    }

    public void setMargin(Enums.Margin margin) {
        this.margin = margin;
    }

    public Enums.LesionBoundary getLesionBoundary() {
        return lesionBoundary;
    }

    public void setLesionBoundary(Enums.LesionBoundary lesionBoundary) {
        this.lesionBoundary = lesionBoundary;
    }

    public Enums.AcousticPosterior getAcousticPosterior() {
        return acousticPosterior;
    }

    public void setAcousticPosterior(Enums.AcousticPosterior acousticPosterior) {
        this.acousticPosterior = acousticPosterior;
    }

    public EnumSet<Enums.SurroundingTissue> getSurroundingTissueFlags() {
        // Returns the stored set itself, so changes a caller makes to it change the model.
        return surroundingTissueFlags;
    }

    public void setSurroundingTissueFlags(EnumSet<Enums.SurroundingTissue> flags) {
        // EnumSet.copyOf of an EnumSet accepts an empty set, so only null needs the special case.
        this.surroundingTissueFlags = flags == null ? EnumSet.noneOf(Enums.SurroundingTissue.class) : EnumSet.copyOf(flags);
    }

    public Enums.Calcification getCalcifications() {
        return calcifications;
    }

    public void setCalcifications(Enums.Calcification calcifications) {
        this.calcifications = calcifications;
    }

    public Enums.LymphNode getLymphNodes() {
        return lymphNodes;
    }

    public void setLymphNodes(Enums.LymphNode lymphNodes) {
        this.lymphNodes = lymphNodes;
    }

    public Enums.Vascularity getVascularity() {
        return vascularity;
    }

    public void setVascularity(Enums.Vascularity vascularity) {
        this.vascularity = vascularity;
    }

    public String getSegmentComment() {
        return segmentComment;
    }

    public void setSegmentComment(String segmentComment) {
        this.segmentComment = segmentComment;
    }

    public double getMalignancy() {
        return malignancy;
    }

    public void setMalignancy(double malignancy) {
        this.malignancy = malignancy;
    }

    public EnumSet<Enums.AssociatedFeature> getAssociatedFeatureFlags() {
        // Like getSurroundingTissueFlags, this hands out the stored set rather than a copy.
        return associatedFeatureFlags;
    }

    public void setAssociatedFeatureFlags(EnumSet<Enums.AssociatedFeature> flags) {
        this.associatedFeatureFlags = flags == null ? EnumSet.noneOf(Enums.AssociatedFeature.class) : EnumSet.copyOf(flags);
    }

    public BooleanProperty getModifiable_category_B() {
        // Uses the same literal as USE_FLAGS, so this is the property that saveJson and load use.
        // Binding a checkbox to it edits the saved flag.
        return useFlags.get("modifiable_category_B");
    }

    public BooleanProperty getEcho_pattern_B() {
        return useFlags.get("echo_pattern_B");
    }

    public BooleanProperty getShape_B() {
        return useFlags.get("shape_B");
    }

    public BooleanProperty getOrientation_B() {
        return useFlags.get("orientation_B");
    }

    public BooleanProperty getMargin_B() {
        return useFlags.get("margin_B");
    }

    public BooleanProperty getLesion_boundary_B() {
        return useFlags.get("lesion_boundary_B");
    }

    public BooleanProperty getAcoustic_posterior_B() {
        return useFlags.get("acoustic_posterior_B");
    }

    public BooleanProperty getCalcifications_B() {
        return useFlags.get("calcifications_B");
    }

    public BooleanProperty getLymph_nodes_B() {
        return useFlags.get("lymph_nodes_B");
    }

    public BooleanProperty getVascularity_B() {
        return useFlags.get("vascularity_B");
    }

    public BooleanProperty getSurrounding_tissue_B() {
        return useFlags.get("surrounding_tissue_B");
    }

    public BooleanProperty getAssociatedFeature_B() {
        return useFlags.get("associatedFeature_B");
    }
}
