/*
 * Holds one study's report fields, all defaulted so that a fresh object can be printed or saved at
 * once. toJson writes every field, with the enums as their int values and the category as its
 * text. fromJson reads the same keys back onto the current values and keeps any value whose key is
 * absent. The position helpers only forward to OCRParsingUtil with markers the caller chooses and
 * add int rounding on top, so they work apart from the active OCR profile.
 */
package elbelor.rpt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.cmn.Enums;
import elbelor.ocr.OCRParsingUtil;

/**
 * The report-level data of a study: dates, findings text per breast, options, impression,
 * summaries and signature. toJson writes each field under the key that the report loaders read.
 */
public class BaseReportData {
    /**
     * String fields start as "" rather than null so that toJson and the report maker's isBlank
     * checks never meet null on a new object.
     */
    private String reportDate = "";
    /**
     * The three enums are saved as their getValue() ints and rebuilt with getType, so the JSON
     * depends on those numeric codes staying stable.
     */
    private Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;
    private Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
    private Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;
    private String rightBreast = "";
    private String leftBreast = "";
    private String rightAxilla = "";
    private String leftAxilla = "";
    private String comment = "";
    private String signature = "";
    /**
     * Stored and saved as is, with no unit or range check in this class.
     */
    private int breastRadius = 0;
    private boolean diagnosisChkBtnValue = true;
    private boolean showGradCam = true;
    private boolean showSegmentation = true;
    private String reportWriter = "";
    private String impression = "";
    private String signatureImageB64 = "";
    private String physicianName = "";
    private String methodSentence = "";
    private String recommendation = "";
    private Enums.Category overallCategory = Enums.Category.C0;
    private String summaryMicrocalcification = "";
    private String summaryDuctDilatation = "";
    private String summaryAbnormalLymphNode = "";
    private boolean hideSummaryMicrocalcification = false;
    private boolean hideSummaryDuctDilatation = false;
    private boolean hideSummaryAbnormalLymphNode = false;
    /**
     * Written and read under PositionSchema.KEY. A report loaded without that key keeps the
     * current value, 0 on a new object.
     */
    private int schemaVersion = 0;

    public BaseReportData() {
    }

    /**
     * Sets only the first fifteen fields. Impression, signature image, physician, method,
     * recommendation, overall category, the summaries, their hide flags and the schema version
     * keep their defaults.
     */
    public BaseReportData(String reportDate, Enums.ProposeOfStudy purposeOfStudy, Enums.BreastComposition breastComposition,
                          Enums.DuctDilatration ductDilatration, String rightBreast, String leftBreast, String rightAxilla,
                          String leftAxilla, String comment, String signature, int breastRadius, boolean diagnosisChkBtnValue,
                          boolean showGradCam, boolean showSegmentation, String reportWriter) {
        this.reportDate = reportDate;
        this.purposeOfStudy = purposeOfStudy;
        this.breastComposition = breastComposition;
        this.ductDilatration = ductDilatration;
        this.rightBreast = rightBreast;
        this.leftBreast = leftBreast;
        this.rightAxilla = rightAxilla;
        this.leftAxilla = leftAxilla;
        this.comment = comment;
        this.signature = signature;
        this.breastRadius = breastRadius;
        this.diagnosisChkBtnValue = diagnosisChkBtnValue;
        this.showGradCam = showGradCam;
        this.showSegmentation = showSegmentation;
        this.reportWriter = reportWriter;
    }

    // ---- position helpers: markers are handed in by the caller

    /** 1 left, 2 right, -1 none. */
    public int leftRightPosition(String position, String leftMark, String rightMark) {
        // Returns 1 when the left marker appears as a whole word, 2 for the right marker, and -1
        // otherwise; left is checked first when both appear.
        return OCRParsingUtil.findSide(position, leftMark, rightMark);
    }

    /** The whole clock hour, -1 when absent. */
    public int directionPosition(String position, String directionMark) {
        // Flooring keeps the -1 "absent" value: floor(-1) is -1, while 10.5 (from "10:30") becomes
        // 10.
        return (int) Math.floor(directionPositionDouble(position, directionMark));
    }

    /** The clock with minutes as a fraction (10:30 gives 10.5), -1 when absent. */
    public double directionPositionDouble(String position, String directionMark) {
        return OCRParsingUtil.findClock(position, directionMark);
    }

    /** Whole centimetres from the nipple, -1 when absent. */
    public int distancePosition(String position, String distanceMark) {
        // The cast truncates toward zero: "2.5CM" gives 2, and the -1 absent value stays -1.
        return (int) OCRParsingUtil.findNumberBefore(position, distanceMark);
    }

    public boolean axPosition(String position) {
        return OCRParsingUtil.IsPositionAX(position);
    }

    public boolean saPosition(String position) {
        return OCRParsingUtil.IsPositionSA(position);
    }

    // ---- JSON

    public JsonObject toJson() {
        // Each key here must match the one fromJson reads. Note that the signature image and the
        // physician name use keys that differ from their field names.
        JsonObject o = new JsonObject();
        o.addProperty("reportDate", reportDate);
        // Enums are written as their int codes, but the overall category is written as its
        // toString text.
        o.addProperty("purposeOfStudy", purposeOfStudy.getValue());
        o.addProperty("breastComposition", breastComposition.getValue());
        o.addProperty("ductDilatration", ductDilatration.getValue());
        o.addProperty("rightBreast", rightBreast);
        o.addProperty("leftBreast", leftBreast);
        o.addProperty("rightAxilla", rightAxilla);
        o.addProperty("leftAxilla", leftAxilla);
        o.addProperty("comment", comment);
        o.addProperty("signature", signature);
        o.addProperty("breastRadius", breastRadius);
        o.addProperty("diagnosisChkBtnValue", diagnosisChkBtnValue);
        o.addProperty("showGradCam", showGradCam);
        o.addProperty("showSegmentation", showSegmentation);
        o.addProperty("reportWriter", reportWriter);
        o.addProperty("impression", impression);
        o.addProperty("signature_image_b64", signatureImageB64);
        o.addProperty("physician", physicianName);
        o.addProperty("methodSentence", methodSentence);
        o.addProperty("recommendation", recommendation);
        // fromJson maps this text back through Category.typeMapping, so a saved category reloads
        // only when its toString matches a key of that map.
        o.addProperty("overallCategory", overallCategory.toString());
        o.addProperty("summaryMicrocalcification", summaryMicrocalcification);
        o.addProperty("summaryDuctDilatation", summaryDuctDilatation);
        o.addProperty("summaryAbnormalLymphNode", summaryAbnormalLymphNode);
        o.addProperty("hideSummaryMicrocalcification", hideSummaryMicrocalcification);
        o.addProperty("hideSummaryDuctDilatation", hideSummaryDuctDilatation);
        o.addProperty("hideSummaryAbnormalLymphNode", hideSummaryAbnormalLymphNode);
        // The schema key comes from PositionSchema so that its writer and readers share a single
        // constant.
        o.addProperty(PositionSchema.KEY, schemaVersion);
        return o;
    }

    /** Keys that are absent keep their current values; false for null or a value of the wrong kind. */
    public boolean fromJson(JsonObject o) {
        // A null object is reported as a failure without touching any field.
        if (o == null) {
            return false;
        }
        // Fields are assigned one by one. If a value of the wrong kind throws partway, every field
        // read before it has already changed, and the object holds a mix of old and new values
        // when false is returned.
        try {
            reportDate = text(o, "reportDate", reportDate);
            // A missing key passes the current enum's own code back through getType, so the value
            // stays as it is.
            purposeOfStudy = Enums.ProposeOfStudy.getType(number(o, "purposeOfStudy", purposeOfStudy.getValue()));
            breastComposition = Enums.BreastComposition.getType(number(o, "breastComposition", breastComposition.getValue()));
            ductDilatration = Enums.DuctDilatration.getType(number(o, "ductDilatration", ductDilatration.getValue()));
            rightBreast = text(o, "rightBreast", rightBreast);
            leftBreast = text(o, "leftBreast", leftBreast);
            rightAxilla = text(o, "rightAxilla", rightAxilla);
            leftAxilla = text(o, "leftAxilla", leftAxilla);
            comment = text(o, "comment", comment);
            signature = text(o, "signature", signature);
            breastRadius = number(o, "breastRadius", breastRadius);
            diagnosisChkBtnValue = flag(o, "diagnosisChkBtnValue", diagnosisChkBtnValue);
            showGradCam = flag(o, "showGradCam", showGradCam);
            showSegmentation = flag(o, "showSegmentation", showSegmentation);
            reportWriter = text(o, "reportWriter", reportWriter);
            impression = text(o, "impression", impression);
            signatureImageB64 = text(o, "signature_image_b64", signatureImageB64);
            physicianName = text(o, "physician", physicianName);
            methodSentence = text(o, "methodSentence", methodSentence);
            recommendation = text(o, "recommendation", recommendation);
            // A missing key reads as "" so the lookup falls back to the current category. A
            // present text that the map lacks also leaves the category unchanged, without failing.
            overallCategory = Enums.Category.typeMapping.getOrDefault(text(o, "overallCategory", ""), overallCategory);
            summaryMicrocalcification = text(o, "summaryMicrocalcification", summaryMicrocalcification);
            summaryDuctDilatation = text(o, "summaryDuctDilatation", summaryDuctDilatation);
            summaryAbnormalLymphNode = text(o, "summaryAbnormalLymphNode", summaryAbnormalLymphNode);
            hideSummaryMicrocalcification = flag(o, "hideSummaryMicrocalcification", hideSummaryMicrocalcification);
            hideSummaryDuctDilatation = flag(o, "hideSummaryDuctDilatation", hideSummaryDuctDilatation);
            hideSummaryAbnormalLymphNode = flag(o, "hideSummaryAbnormalLymphNode", hideSummaryAbnormalLymphNode);
            // Read last, so a wrong-kind value here fails only after every other field has been
            // updated.
            schemaVersion = number(o, PositionSchema.KEY, schemaVersion);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The text under key; def when the key is absent or null. */
    static String text(JsonObject o, String key, String def) {
        // Absent and explicit JSON null are treated the same. Any other primitive is turned into
        // text by getAsString, so a number such as 5 becomes "5".
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static int number(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        // getAsInt throws a runtime exception for an element that cannot be read as an int, and
        // fromJson turns that into a false return.
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private static boolean flag(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        // Follows the same rule as text and number: the default applies for an absent key or JSON
        // null, and otherwise Gson's getAsBoolean decides.
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    // ---- getters and setters

    public String getReportDate() {
        return reportDate;
    }

    public Enums.ProposeOfStudy getPurposeOfStudy() {
        return purposeOfStudy;
    }

    public Enums.BreastComposition getBreastComposition() {
        return breastComposition;
    }

    public Enums.DuctDilatration getDuctDilatration() {
        return ductDilatration;
    }

    public String getRightBreast() {
        return rightBreast;
    }

    public String getLeftBreast() {
        return leftBreast;
    }

    public String getRightAxilla() {
        return rightAxilla;
    }

    public String getLeftAxilla() {
        return leftAxilla;
    }

    public String getComment() {
        return comment;
    }

    public String getSignature() {
        return signature;
    }

    public int getBreastRadius() {
        return breastRadius;
    }

    public boolean isShowSegmentation() {
        return showSegmentation;
    }

    public String getReportWriter() {
        return reportWriter;
    }

    public String getImpression() {
        return impression;
    }

    public void setImpression(String impression) {
        this.impression = impression;
    }

    public void setSignatureImageB64(String signatureImageB64) {
        this.signatureImageB64 = signatureImageB64;
    }

    public String getPhysicianName() {
        return physicianName;
    }

    public void setPhysicianName(String physicianName) {
        this.physicianName = physicianName;
    }

    public String getMethodSentence() {
        return methodSentence;
    }

    public void setMethodSentence(String methodSentence) {
        this.methodSentence = methodSentence;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public Enums.Category getOverallCategory() {
        return overallCategory;
    }

    public void setOverallCategory(Enums.Category overallCategory) {
        this.overallCategory = overallCategory;
    }

    public String getSummaryMicrocalcification() {
        return summaryMicrocalcification;
    }

    public void setSummaryMicrocalcification(String summaryMicrocalcification) {
        this.summaryMicrocalcification = summaryMicrocalcification;
    }

    public String getSummaryDuctDilatation() {
        return summaryDuctDilatation;
    }

    public void setSummaryDuctDilatation(String summaryDuctDilatation) {
        this.summaryDuctDilatation = summaryDuctDilatation;
    }

    public String getSummaryAbnormalLymphNode() {
        return summaryAbnormalLymphNode;
    }

    public void setSummaryAbnormalLymphNode(String summaryAbnormalLymphNode) {
        this.summaryAbnormalLymphNode = summaryAbnormalLymphNode;
    }

    public boolean isHideSummaryMicrocalcification() {
        return hideSummaryMicrocalcification;
    }

    public void setHideSummaryMicrocalcification(boolean hide) {
        this.hideSummaryMicrocalcification = hide;
    }

    public boolean isHideSummaryDuctDilatation() {
        return hideSummaryDuctDilatation;
    }

    public void setHideSummaryDuctDilatation(boolean hide) {
        this.hideSummaryDuctDilatation = hide;
    }

    public boolean isHideSummaryAbnormalLymphNode() {
        return hideSummaryAbnormalLymphNode;
    }

    public void setHideSummaryAbnormalLymphNode(boolean hide) {
        this.hideSummaryAbnormalLymphNode = hide;
    }

    public void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }
}
