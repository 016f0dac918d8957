/*
 * Holds the BI-RADS analysis of a single lesion: up to one segmentation per segmentation type,
 * position data parsed from OCR text, the user and final categories, and numeric shape and
 * intensity features. The feature getters such as getShape, getOrientation, getMargin,
 * getLesionBoundary and getEchoPattern read their thresholds from Config on each call and pass
 * them, with the stored features, to BiRadsFeatureResolver. setPositionString sends the text
 * through PositionParser and fills in side, clock direction, nipple distance and user category.
 * saveJson and loadJson archive only the numeric features and the two double lists, and close
 * detaches the segmentations and empties the lists.
 */
package elbelor.busreport.dat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import elbelor.busreport.alg.BiRadsFeatureResolver;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.ocr.PositionParser;
import elbelor.util.core.JsonUtil;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BiRads 단건의 데이터 모델 - 한 bus에 대한 BiRads 데이터 (분석&결과)
 *
 */
public class BiRadsDataModel implements IJsonArchive {
    protected static Logger log = LoggerFactory.getLogger(BiRadsDataModel.class);

    /**
     * One slot per segmentation type, indexed by SegType.getValue(); the value of _ALL_ gives the
     * slot count, and an empty slot is null.
     */
    private final Segmentation[] segments = new Segmentation[Enums.SegType._ALL_.getValue()];
    private Enums.AnatomicalPlane anatomicalPlane = Enums.AnatomicalPlane.AXIAL;

    private String position = "";
    private String sizeMmUserDefined = "";
    private int leftRight = 0;
    private boolean isPosRecognitionSuccess = false;

    /**
     * -1.0 marks an unknown direction; createPositionData only overwrites it with a non-negative
     * parsed value, so 3.0 means 3 o'clock.
     */
    private double massDirectionAsClock = -1.0;
    /**
     * Uses the same -1.0 unknown marker as the direction, and only a non-negative parsed distance
     * replaces it.
     */
    private double massDistanceFromNippleAsCm = -1.0;

    /**
     * Set from the dialog or from a category found in the OCR position text; the final category
     * below is a separate field, so the two can differ.
     */
    private Enums.Category userCategory = Enums.Category.C3; // 이상소견 개별 카테고리. 사용자가 환부를 클릭하여 대화창에서 선택.
    private Enums.Category category = Enums.Category.C3; // 최종 raw data. 이상소견 개별 카테고리.

    private Enums.Nature nature = Enums.Nature.MASS;

    private double sharpness = 0.0;

    private double sizeRatio = 0.0;

    private double ovality = 0.0;

    private double irregularity = 0.0;

    /**
     * Defaults to -1.0 rather than 0.0, and loadJson falls back to the same -1.0 when the stored
     * text can't be parsed.
     */
    private double haloIntensity = -1.0;

    private double massFatIntensityRatio = 0.0;

    private double calcificity = 0.0;

    private double acousticRatio = 0.0;

    /**
     * Margin classification uses only the size of this list: getMargin passes the number of
     * defects, not their values.
     */
    private List<Double> convexDefects = new ArrayList<Double>();

    private List<Double> marginAngles = new ArrayList<Double>();

    private List<Enums.SurroundingTissue> tissueList = new ArrayList<>();

    public Segmentation getSegmentation(Enums.SegType eType) {
        // 특정 타입의 세그먼테이션을 가져옴.
        return this.segments[eType.getValue()];
    }


    /**
     * Returns null when neither a custom nor an AI segmentation is set.
     */
    public Segmentation getSegmentation() {
        // 커스텀 seg 우선으로. 없으면 ai 세그로.
        if (this.segments[Enums.SegType.CUSTOM.getValue()] != null)
            return this.segments[Enums.SegType.CUSTOM.getValue()];
        return this.segments[Enums.SegType.AI.getValue()];
    }


    /**
     * Uses the same preference as getSegmentation(), so the type returned here names the object
     * that method returns.
     */
    public Enums.SegType getSegType() {
        // 해당 bus에서 우선시되는 segtype. src로서 사용될.
        if (this.segments[Enums.SegType.CUSTOM.getValue()] != null)
            return Enums.SegType.CUSTOM;

        if (this.segments[Enums.SegType.AI.getValue()] != null)
            return Enums.SegType.AI;

        return Enums.SegType._NONE_;
    }


    /**
     * Passing null empties the slot; the previous object is detached before its reference is
     * replaced, so callers need not detach it themselves.
     */
    public void setSegmentation(Enums.SegType eType, Segmentation seg) {
        // 특정 타입의 세그먼테이션 세팅.

        if (this.segments[eType.getValue()] != null)
            this.segments[eType.getValue()].detachAll();

        this.segments[eType.getValue()] = seg;
    }


    /**
     * Returns false and leaves the custom slot untouched when there is no AI segmentation;
     * otherwise any existing custom segmentation is detached and replaced by a new one built from
     * the AI segmentation, and true is returned.
     */
    public boolean copySegFromAIToCustom() {
        // AI에서 custom으로 복사 - 커스텀 타입이 없거나 AI로부터 커스텀을 새롭게 만들 때 사용.
        // ai 세그가 있는경우에만 작동한다. > 타입 예외처리를 불필요하게 할 필요가 없다.
        if (this.segments[Enums.SegType.AI.getValue()] != null) {
            // AI seg 존재할때만 작동한다.
            if (this.segments[Enums.SegType.CUSTOM.getValue()] != null) {
                this.segments[Enums.SegType.CUSTOM.getValue()].detachAll();
            }

            this.segments[Enums.SegType.CUSTOM.getValue()] = new Segmentation(this.segments[Enums.SegType.AI.getValue()]);

            return true;
        }

        return false;
    }

    /**
     * After this call the custom slot holds a segmentation with an empty vertex list if either
     * slot was filled beforehand; when both were empty nothing changes and the custom slot stays
     * null.
     */
    public void resetCustomSeg() {
        // custom seg가 없는 경우 만들어주고 이후 점을 모두 지워준다.

        if (this.segments[Enums.SegType.CUSTOM.getValue()] == null) {

            this.copySegFromAIToCustom(); // AI를 기반으로 복제한다.
        }

        // Checked again because copySegFromAIToCustom does nothing when there is no AI
        // segmentation.
        if (this.segments[Enums.SegType.CUSTOM.getValue()] != null) {
            this.segments[Enums.SegType.CUSTOM.getValue()].detachAll();
            this.segments[Enums.SegType.CUSTOM.getValue()].getVertices().clear(); // vertex 는 모두 지워준다.
        }

    }


    public Enums.AnatomicalPlane getAnatomicalPlane() {
        return anatomicalPlane;
    }

    public void setAnatomicalPlane(Enums.AnatomicalPlane plane) {
        this.anatomicalPlane = plane;
    }

    public String getPositionString() {
        return position;
    }

    /**
     * Parsing runs on every set; if it fails, the raw string is still replaced, but side,
     * direction, distance, user category and the recognition flag keep their previous values.
     */
    public void setPositionString(String strPosition) {
        this.position = strPosition;

        createPositionData(strPosition);
    }

    public String getSizeAsMm_UserDefined() {
        return sizeMmUserDefined;
    }

    public void setSizeAsMm_UserDefined(String strSizeMm) {
        this.sizeMmUserDefined = strSizeMm;
    }

    public int getPositionLR() {
        return leftRight;
    }

    public void setPositionLR(int iLR) {
        this.leftRight = iLR;
    }

    public boolean isPositionRecogSuccess() {
        return isPosRecognitionSuccess;
    }

    public void setPositionRecogSuccess(boolean bPosRecogSuccess) {
        this.isPosRecognitionSuccess = bPosRecogSuccess;
    }

    public double getMassDirectionAsClock() {
        return massDirectionAsClock;
    }

    public void setMassDirectionAsClock(double dMassDirectionAsClock) {
        this.massDirectionAsClock = dMassDirectionAsClock;
    }

    /**
     * Twelve clock hours span 2π, so one hour is π/6: 3 o'clock gives 3 / 6 × π = π/2. The -1.0
     * unknown marker comes out as -π/6, so check the clock value first.
     */
    public double getMassDirectionAsRadian() {
        return getMassDirectionAsClock() / 6.0 * Math.PI;
    }

    /**
     * One clock hour is 30 degrees: 3 o'clock gives 90, 12 o'clock gives 360, and the -1.0 unknown
     * marker gives -30.
     */
    public double getMassDirectionAsDegree() {
        return getMassDirectionAsClock() * 30.0;
    }

    public double getMassDistanceFromNippleAsCm() {
        return massDistanceFromNippleAsCm;
    }

    public void setMassDistanceFromNippleAsCm(double dMassDistanceFromNippleAsCm) {
        this.massDistanceFromNippleAsCm = dMassDistanceFromNippleAsCm;
    }

    public Enums.Category getUserCategory() {
        return userCategory;
    }

    public void setUserCategory(Enums.Category userCategory) {
        this.userCategory = userCategory;
    }

    public Enums.Category getCategory() {
        return category;
    }

    public void setCategory(Enums.Category category) {
        this.category = category;
    }

    public Enums.Nature getNature() {
        return nature;
    }

    public void setNature(Enums.Nature nature) {
        this.nature = nature;
    }

    public double getSharpness() {
        return sharpness;
    }

    public void setSharpness(double dSharpness) {
        this.sharpness = dSharpness;
    }

    public double getSizeRatio() {
        return sizeRatio;
    }

    public void setSizeRatio(double dSizeRatio) {
        this.sizeRatio = dSizeRatio;
    }

    public double getOvality() {
        return ovality;
    }

    public void setOvality(double dOvality) {
        this.ovality = dOvality;
    }

    public double getIrregularity() {
        return irregularity;
    }

    public void setIrregularity(double dIrregularity) {
        this.irregularity = dIrregularity;
    }

    public double getHaloIntensity() {
        return haloIntensity;
    }

    public void setHaloIntensity(double dHaloIntensity) {
        this.haloIntensity = dHaloIntensity;
    }

    public double getMassFatIntensityRatio() {
        return massFatIntensityRatio;
    }

    public void setMassFatIntensityRatio(double dMassFatIntensityRatio) {
        this.massFatIntensityRatio = dMassFatIntensityRatio;
    }

    public double getCalcificity() {
        return calcificity;
    }

    public void setCalcificity(double dCalcificity) {
        this.calcificity = dCalcificity;
    }

    public double getAcousticRatio() {
        return acousticRatio;
    }

    public void setAcousticRatio(double dAcousticRatio) {
        this.acousticRatio = dAcousticRatio;
    }

    public List<Double> getConvexDefects() {
        return convexDefects;
    }

    public void setConvexDefects(List<Double> listConvexDefects) {
        this.convexDefects = listConvexDefects;
    }

    public List<Double> getMarginAngles() {
        return marginAngles;
    }

    public void setMarginAngles(List<Double> listMarginAngles) {
        this.marginAngles = listMarginAngles;
    }

    public List<Enums.SurroundingTissue> getListSurroundingTissue() {
        return tissueList;
    }

    public void setListSurroundingTissue(List<Enums.SurroundingTissue> listTissue) {
        this.tissueList = listTissue;
    }


    /**
     * bi-rads feature == shape 에 대한 해석 - 계산된 피쳐들을 해석하여 반환한다.
     * <p>
     * irregularity 와 ovality 를 설정된 임계값과 비교하여 모양을 구분한다.
     */
    public Enums.Shape getShape() {
        // Thresholds are read from Config on every call, so a configuration change alters the next
        // result without recomputing the stored features.
        double dIrregularThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/shape/irregular"));
        double dOvalityThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/shape/ovality"));

        return BiRadsFeatureResolver.resolveShape(getIrregularity(), getOvality(), dIrregularThreshold, dOvalityThreshold);
    }

    /**
     * bi-rads feature == orientation 에 대한 해석 - size ratio 를 설정된 임계값과 비교한다.
     */
    public Enums.Orientation getOrientation() {
        double dOrientationThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/orientation/sizeratio"));

        return BiRadsFeatureResolver.resolveOrientation(getSizeRatio(), dOrientationThreshold);
    }

    public Enums.Margin getMargin() {
        // Each margin threshold falls back to a fixed default (sharpness 25, lobulate count 5,
        // angular count 1, spicular count 2) when the configured text isn't an integer; if Config
        // returns null, Integer.parseInt also throws NumberFormatException, so that case takes the
        // default too.
        int iSharpnessThreshold;
        try {
            iSharpnessThreshold = Integer.parseInt(Config.getInstance().getString("bus/diagnosis/margin/sharpness"));
        } catch (NumberFormatException e) {
            log.warn("[BUS] 설정값 파싱 실패, 기본값 사용: {}", e.getMessage());
            iSharpnessThreshold = 25;
        }

        int iLobulateCountThreshold;
        try {
            iLobulateCountThreshold = Integer.parseInt(Config.getInstance().getString("bus/diagnosis/margin/lobulatecount"));
        } catch (NumberFormatException e) {
            log.warn("[BUS] 설정값 파싱 실패, 기본값 사용: {}", e.getMessage());
            iLobulateCountThreshold = 5;
        }

        int iAngularCountThreshold;
        try {
            iAngularCountThreshold = Integer.parseInt(Config.getInstance().getString("bus/diagnosis/margin/angularcount"));
        } catch (NumberFormatException e) {
            log.warn("[BUS] 설정값 파싱 실패, 기본값 사용: {}", e.getMessage());
            iAngularCountThreshold = 1;
        }

        int iSpicularCountThreshold;
        try {
            iSpicularCountThreshold = Integer.parseInt(Config.getInstance().getString("bus/diagnosis/margin/spicularcount"));
        } catch (NumberFormatException e) {
            log.warn("[BUS] 설정값 파싱 실패, 기본값 사용: {}", e.getMessage());
            iSpicularCountThreshold = 2;
        }

        // The margin angle list is passed whole, but the convex defects only as a count.
        return BiRadsFeatureResolver.resolveMargin(
                getMarginAngles(), getConvexDefects().size(), getSharpness(),
                iSharpnessThreshold, iLobulateCountThreshold, iAngularCountThreshold, iSpicularCountThreshold
        );
    }

    /**
     * bi-rads feature 계산
     */
    public Enums.LesionBoundary getLesionBoundary() {
        // Halo intensity keeps its -1.0 default until it is set or loaded, and that value is
        // passed to the resolver unchanged.
        double dHaloIntensityThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity"));

        return BiRadsFeatureResolver.resolveLesionBoundary(getHaloIntensity(), dHaloIntensityThreshold);
    }

    /**
     * bi-rads feature 계산
     */
    public Enums.EchoPattern getEchoPattern() {
        // Three separate thresholds are passed along with the mass-to-fat intensity ratio; the
        // resolver decides which echo pattern the ratio maps to.
        double dAnechoicThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic"));
        double dHypoechoicThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic"));
        double dIsoechoicThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic"));

        return BiRadsFeatureResolver.resolveEchoPattern(
                getMassFatIntensityRatio(), dAnechoicThreshold, dHypoechoicThreshold, dIsoechoicThreshold
        );
    }

    public Enums.AcousticPosterior getAcousticPosterior() {
        // TODO - BiRads
        return Enums.AcousticPosterior.EMPTY;
    }

    public Enums.Calcification getCalcification() {
        // TODO - BiRads
        return Enums.Calcification.EMPTY;
    }

    public EnumSet<Enums.SurroundingTissue> getSurroundingTissue() {
        // TODO - BiRads
        return EnumSet.of(Enums.SurroundingTissue.EMPTY);
    }

    public Enums.LymphNode getLymphNode() {
        // TODO - BiRads
        return Enums.LymphNode.EMPTY;
    }

    public Enums.Vascularity getVascularity() {
        // TODO - BiRads
        return Enums.Vascularity.EMPTY;
    }


    /**
     * A negative direction or distance, or category C0, is treated as absent, so those fields keep
     * their earlier values; on success the side is copied in every case.
     */
    private void createPositionData(String strPosition) {
        // OCR을 통해 position string - mass에 대한 위치와 크기 - strPosition을 분석하여 데이터 변환하여 저장
        // TODO : 여기서 텍스트 해석하게 되는데.. 보고서마다 항목 이름이 다를 수 있으니 이것도 통용될수 있게 해야할듯

        PositionParser.ParseResult result = PositionParser.parse(strPosition);
        // On failure the method returns before touching any field, including the recognition flag.
        if (!result.isSuccess()) {
            return;
        }

        setPositionLR(result.getLeftRight());
        if (result.getDirectionClock() >= 0.0) {
            setMassDirectionAsClock(result.getDirectionClock());
        }
        if (result.getDistanceCm() >= 0.0) {
            setMassDistanceFromNippleAsCm(result.getDistanceCm());
        }
        if (result.getCategory() != Enums.Category.C0) {
            setUserCategory(result.getCategory());
        }
        setPositionRecogSuccess(true);
    }

    // 세그먼트 정리및 클리어 (수동 클리어가 필요할때)
    public void close() {

        // Each slot is detached before it is nulled, so getSegType() reports _NONE_ afterwards.
        for (int i = 0; i < this.segments.length; i++) {
            if (this.segments[i] != null) {
                this.segments[i].detachAll();
                this.segments[i] = null;
            }

        }
        // The lists are cleared in place, which also empties any list a caller handed to the
        // setters or got from the getters, since they share the same instance.
        convexDefects.clear();
        marginAngles.clear();
        tissueList.clear();


    }


    /**
     * Returns false only for a null target; any non-null object is filled in and true is returned.
     */
    @Override
    public boolean saveJson(JsonObject jsonObj) {
        if (jsonObj == null)
            return false;

        Type doublelistType = new TypeToken<ArrayList<Double>>() {
        }.getType();
        Gson gson = JsonUtil.createGson();

        // Each double is narrowed to float before it is written as text, so stored values carry
        // float precision: 1.0 / 3 is saved as "0.33333334".
        jsonObj.addProperty("sharpnessBR", Float.toString((float) getSharpness()));
        jsonObj.addProperty("sizeRatioBR", Float.toString((float) getSizeRatio()));
        jsonObj.addProperty("ovalityBR", Float.toString((float) getOvality()));
        jsonObj.addProperty("irregularityBR", Float.toString((float) getIrregularity()));
        jsonObj.addProperty("haloIntensityBR", Float.toString((float) getHaloIntensity()));

        // The lists are stored as JSON text inside a string property, not as nested arrays, which
        // is why loadJson accepts both forms.
        jsonObj.addProperty("convexDefectsBR", gson.toJson(getConvexDefects(), doublelistType));
        jsonObj.addProperty("marginAnglesBR", gson.toJson(getMarginAngles(), doublelistType));

        jsonObj.addProperty("massFatIntensityRatioBR", Float.toString((float) getMassFatIntensityRatio()));
        jsonObj.addProperty("calcificityBR", Float.toString((float) getCalcificity()));
        jsonObj.addProperty("acousticRatioBR", Float.toString((float) getAcousticRatio()));

        return true;
    }

    @Override
    public boolean loadJson(JsonObject jsonObj) {
        // Absent keys leave the current field values unchanged, so loading a partial object merges
        // onto the existing state; any non-null object returns true.
        if (jsonObj == null)
            return false;

        Gson gson = JsonUtil.createGson();
        Type doublelistType = new TypeToken<ArrayList<Double>>() {
        }.getType();

        /** 개별 파라미터 파싱 */
        if (jsonObj.has("sharpnessBR")) {
            String value = jsonObj.get("sharpnessBR").getAsString();
            setSharpness(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("sizeRatioBR")) {
            String value = jsonObj.get("sizeRatioBR").getAsString();
            setSizeRatio(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("ovalityBR")) {
            String value = jsonObj.get("ovalityBR").getAsString();
            setOvality(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("irregularityBR")) {
            String value = jsonObj.get("irregularityBR").getAsString();
            setIrregularity(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("haloIntensityBR")) {
            String value = jsonObj.get("haloIntensityBR").getAsString();
            // Halo intensity falls back to -1.0 to match its field default, while the other
            // features use safeCastDouble's own default.
            setHaloIntensity(NumberUtil.safeCastDouble(value, -1.0));
        }

        // 리스트는 saveJson 에서 JSON 문자열로 저장되므로 배열과 문자열 모두 허용한다.
        if (jsonObj.has("convexDefectsBR")) {
            JsonElement value = jsonObj.get("convexDefectsBR");
            // A string holding "[1.0,2.0]" and a real JSON array both yield the list [1.0, 2.0];
            // the parsed list replaces the field's instance rather than filling the old one.
            List<Double> data = value.isJsonArray()
                    ? gson.fromJson(value, doublelistType)
                    : gson.fromJson(value.getAsString(), doublelistType);

            setConvexDefects(data);
        }
        if (jsonObj.has("marginAnglesBR")) {
            JsonElement value = jsonObj.get("marginAnglesBR");
            List<Double> data = value.isJsonArray()
                    ? gson.fromJson(value, doublelistType)
                    : gson.fromJson(value.getAsString(), doublelistType);

            setMarginAngles(data);
        }

        if (jsonObj.has("massFatIntensityRatioBR")) {
            String value = jsonObj.get("massFatIntensityRatioBR").getAsString();
            setMassFatIntensityRatio(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("calcificityBR")) {
            String value = jsonObj.get("calcificityBR").getAsString();
            setCalcificity(NumberUtil.safeCastDouble(value));
        }
        if (jsonObj.has("acousticRatioBR")) {
            String value = jsonObj.get("acousticRatioBR").getAsString();
            setAcousticRatio(NumberUtil.safeCastDouble(value));
        }

        return true;
    }

    @Override
    public boolean loadJsonFromAIServer(JsonObject jsonObj) {
        // 일반적으로 로드와 동일.
        return loadJson(jsonObj);
    }

}
