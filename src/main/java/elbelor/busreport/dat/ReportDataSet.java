/*
 * Holds the one shared state of the report being edited and loads it from stored report JSON. That
 * state is the ReportData, three mass lists, additional texts, certificate strings, thresholds, a
 * segment-id counter and a BUS report style. LoadReport sends a String to the flat legacy reader
 * and a JsonObject to the nested reader. Both read scalar fields through loadException, collect
 * non-fatal problems in a StringJoiner, and hand off to parseReportContent, which builds new
 * objects first and only then swaps them into the fields. Static helpers build a standalone
 * StudyModel or ReportMaker from a report string without touching the shared state.
 */
package elbelor.busreport.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import elbelor.busreport.mod.MassModel;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.etc.Pair;
import elbelor.mod.StudyModel;
import elbelor.ocr.OCRParsingConfig;
import elbelor.rpt.PositionSchema;
import elbelor.rpt.ReportStyle;
import elbelor.rpt.ReportTemplate;
import elbelor.rpt.ReportTemplateManager;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportDataSet {
    protected static Logger log = LoggerFactory.getLogger(ReportDataSet.class);
    /**
     * Final and changed only in place by setReportAdditional, so a map obtained from
     * getReportAdditional keeps showing the current entries after a reload.
     */
    private final HashMap<String, String> reportAdditional = new HashMap<>();
    protected ReportData reportData = new ReportData();
    /**
     * Created in the constructor and later replaced as a whole by setSpecialData, so a caller
     * holding the old list does not see a newly loaded one.
     */
    private ObservableList<MassModel> special_data;
    /**
     * Starts as an empty observable list, but setDefaultData accepts any List, so later values
     * need not be observable.
     */
    private List<MassModel> default_data = FXCollections.observableArrayList();
    private List<MassModel> group_elements = FXCollections.observableArrayList();
    private String certSignature = "";
    private String certPem = "";
    private String _id = "";
    /**
     * Stays null until a report is loaded; both loaders then set it, to an empty string when the
     * report has no thresholds key.
     */
    private String thresholds = null;
    /**
     * The next id make_new_segment_id will hand out; offset_new_segment_id pushes it past ids that
     * already exist.
     */
    private int _last_segment_id = 0;
    // BUS 전용 ReportStyle 프로파일 보관.
    //   - reportStyleServerConfirmed=false 동안엔 getReportStyle 호출 시 로컬 프로파일에서 지연 로드.
    //   - setReportStyle 로 값이 확정되면 플래그가 true 가 되어 그 뒤론 캐시 사용.
    private volatile ReportStyle reportStyle = new ReportStyle();
    /**
     * Volatile because getReportStyle reads it without the lock, while the synchronized methods
     * write it.
     */
    private volatile boolean reportStyleServerConfirmed = false;
    /**
     * Institution whose local profile was last applied; a different institution name triggers a
     * fresh load, and null forces one.
     */
    private volatile String lazyProfileInst = null; // 마지막으로 로드한 institution (중복 로드 방지)

    /**
     * Private, so the only instance is the one held by InnerInstance.
     */
    private ReportDataSet() {
        super();
        special_data = FXCollections.observableArrayList();
    }

    /**
     * InnerInstance is initialised on first access, and Java class initialisation runs once per
     * class loader, so every caller gets the same object.
     */
    public static ReportDataSet getInstance() {
        return InnerInstance.instance;
    }

    // ================================================================== //
    // Report 스타일 프로파일 getter/setter
    // ================================================================== //
    // - 아직 값이 확정되지 않았고(reportStyleServerConfirmed=false),
    //   institution 이 변경됐거나 아직 한 번도 로드하지 않았으면 로컬 프로파일에서 조회.
    public ReportStyle getReportStyle() {
        // Fast path without the lock: once a style is confirmed, no lookup and no locking happen.
        if (!reportStyleServerConfirmed) {
            lazyLoadLocalProfileIfNeeded();
        }
        return reportStyle;
    }

    /** 로컬 프로파일 지연 로드. 이미 로드되었고 institution 이 바뀌지 않았으면 noop. */
    private synchronized void lazyLoadLocalProfileIfNeeded() {
        // Checked again under the lock, because setReportStyle may have confirmed a value between
        // the unlocked check and acquiring the lock; loading then would overwrite the confirmed
        // style.
        if (reportStyleServerConfirmed) return; // 값 이미 확정 → 캐시 우선
        String inst;
        // If the institution lookup throws, nothing is recorded, so the next getReportStyle call
        // tries again.
        try {
            inst = Global.getInstance().getInstitutionName();
        } catch (Exception e) {
            return;
        }
        if (inst == null || inst.isBlank()) return; // 아직 준비 전 → 다음 호출 때 재시도
        // A repeated call for the same institution does nothing; switching institutions loads that
        // institution's BUS template.
        if (inst.equals(lazyProfileInst)) return;   // 이미 이 institution 로 로드함

        try {
            ReportTemplate local =
                    ReportTemplateManager.loadDefaultLocalOnly(inst, "BUS");
            // With no local template the current reportStyle is left in place, but the institution
            // is still recorded below, so no further attempts are made for it.
            if (local != null) {
                reportStyle = local.toReportStyle();
                log.info("[Report] ReportStyle 로컬 프로파일 지연 로드(cold-start): institution='{}', defaultNature='{}', clockMinutePrecision={}",
                        inst, reportStyle.getDefaultNature(), reportStyle.isClockMinutePrecision());
            } else {
                // 로컬 프로파일이 없으면 기본값(new ReportStyle()) 유지
                log.info("[Report] ReportStyle 지연 로드: 로컬 프로파일 미발견 institution='{}' → 기본값 유지(무손상)", inst);
            }
            // OCR 파싱 설정에도 지연 로드한 스타일 반영
            OCRParsingConfig.setActiveProfile(reportStyle);
            // Recorded only after the style has been applied and pushed to OCRParsingConfig; any
            // exception above skips this line, so the load is retried on the next call.
            lazyProfileInst = inst;
        } catch (Exception e) {
            log.debug("[Report] ReportStyle 지연 로드 실패(무시, 다음 호출 재시도·서버 async 확정 대기): {}",
                    e.getMessage());
        }
    }

    /** 캐시 무효화. 다음 getReportStyle 호출 때 로컬 프로파일을 다시 로드. */
    public synchronized void invalidateProfileCache() {
        // Resets to a default style and clears both markers, so the next getReportStyle reloads
        // from the local profile; OCRParsingConfig keeps its previous profile until that reload or
        // setReportStyle runs.
        reportStyle = new ReportStyle();
        reportStyleServerConfirmed = false;
        lazyProfileInst = null;
        log.info("[Report] ReportStyle 프로파일 캐시 무효화 — 다음 조회 시 로컬 프로파일 재로드");
    }

    public synchronized void setReportStyle(ReportStyle reportStyle) {
        // A null argument becomes a fresh default style, and the value still counts as confirmed,
        // which disables lazy loading until invalidateProfileCache.
        this.reportStyle = reportStyle != null ? reportStyle : new ReportStyle();
        this.reportStyleServerConfirmed = true; // 값 확정 → 이후 getReportStyle 은 지연 로드 skip
        // OCR 파싱 설정에도 같은 프로파일 반영
        OCRParsingConfig.setActiveProfile(this.reportStyle);
    }

    // =================================================================== //
    // **
    // save method
    //
    // =================================================================== //
    public static JsonArray saveTable(JsonArray array, ObservableList<MassModel> table, List<MassModel> list) {
        // Appends one saveJson object per model to the given array and returns that same array;
        // table wins over list, list is used only when table is null, and with both null the array
        // comes back unchanged.
        if (table != null) {
            for (MassModel model : table) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                array.add(modelObj);
            }
        } else if (list != null) {
            for (MassModel model : list) {
                JsonObject modelObj = new JsonObject();
                model.saveJson(modelObj);
                array.add(modelObj);
            }
        }
        return array;
    }

    // =================================================================== //
    // **
    // static load methods
    //
    // =================================================================== //
    public static Pair<StudyModel, String> reportcollector_getStudyModelFromReport(String strJsonReport, String _strStdInstUid) {
        JsonObject jsonobject = null;
        try {
            // Non-JSON text and JSON that is not an object both throw (the second one on the
            // cast), are caught, and make the method return null.
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.trace("data string  is not JSON format : {}", e.getMessage(), e);
            return null;
        }

        // loadException never returns null: missing or non-primitive fields come back as an empty
        // string, so the isBlank and split calls below cannot fail on null.
        String patientId = loadException(jsonobject, "patientId");
        String patientName = loadException(jsonobject, "patientName");
        String modality = loadException(jsonobject, "modality");
        String bodyPart = loadException(jsonobject, "bodyPart");
        String studyDate = loadException(jsonobject, "studyDate");
        // The value is read and discarded; reportDate plays no part in the StudyModel built here.
        loadException(jsonobject, "reportDate");
        String physician = loadException(jsonobject, "physician");
        // An empty physician falls back to the sonographer field; if that is also missing the
        // referring physician stays an empty string.
        if (physician.isBlank()) {
            physician = loadException(jsonobject, "sonographer");
        }
        String signature = loadException(jsonobject, "signature");

        StudyModel smo = new StudyModel();
        smo.setPatientId(patientId);
        smo.setPatientName(patientName);
        smo.setModality(modality);
        smo.setBodypart(bodyPart);
        // A value "D T" is split on the space into date D and time T, and any further parts are
        // ignored. A value with no space, including an empty one, goes whole into the study date
        // and leaves the time unset.
        String[] studydates = studyDate.split(" ");
        if (studydates.length >= 2) {
            smo.setStudyDate(studydates[0]);
            smo.setStudyTime(studydates[1]);
        } else {
            smo.setStudyDate(studyDate);
        }

        smo.setRefPhysicianName(physician);
        smo.setStudyInstanceUID(_strStdInstUid);

        // The signature is returned next to the model rather than stored in it; callers pass it on
        // to reportcollector_loadReport.
        return new Pair<>(smo, signature);
    }

    public static ReportMaker reportcollector_loadReport(String strJsonReport, StudyModel smo, String strSignature, boolean bWrongCategoryOnly) {
        JsonObject jsonobject = null;
        try {
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.trace("data string  is not JSON format : {}", e.getMessage(), e);
            return null;
        }

        String patientId = loadException(jsonobject, "patientId");
        loadException(jsonobject, "patientName");
        loadException(jsonobject, "modality");
        loadException(jsonobject, "bodyPart");
        String studyDate = loadException(jsonobject, "studyDate");
        String reportDate = loadException(jsonobject, "reportDate");
        // A lexicographic comparison against a fixed cutoff string, which orders dates correctly
        // only if they use the cutoff's zero-padded layout. An empty or missing reportDate sorts
        // before any non-empty string, so such reports are read with the legacy mass format.
        boolean bCategoryLegacy = (reportDate.compareTo("2022-09-16") < 0);
        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;
        try {
            // toString keeps the quotes of a string value, so stripping them lets both 3 and "3"
            // parse as 3. A missing key makes get return null and throw; the catch keeps
            // SCREENING.
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsonobject.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("propose of study: {}", ex.getMessage());
        }
        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
        try {
            // Unlike purposeOfStudy, these two fields are checked with has first, so a missing key
            // keeps the default silently.
            if (jsonobject.has("breastComposition")) {
                breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsonobject.get("breastComposition").toString().replace("\"", "")));
            }
        } catch (Exception ex) {
            log.trace("read breast composition failed", ex);
        }
        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;
        try {
            if (jsonobject.has("ductDilatration")) {
                ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsonobject.get("ductDilatration").toString().replace("\"", "")));
            }
        } catch (Exception ex) {
            log.trace("read duct dilatration failed", ex);
        }
        String physician = loadException(jsonobject, "physician");
        if (physician.isBlank()) {
            physician = loadException(jsonobject, "sonographer");
        }
        String rightBreast = loadException(jsonobject, "rightBreast");
        String leftBreast = loadException(jsonobject, "leftBreast");
        String rightAxilla = loadException(jsonobject, "rightAxilla");
        String leftAxilla = loadException(jsonobject, "leftAxilla");
        String comment = loadException(jsonobject, "comment");
        String impression = loadException(jsonobject, "impression");
        String signature = strSignature;
        int breastRadius = NumberUtil.safeCastInt(loadException(jsonobject, "breastRadius"));
        // All three flags default to true when the report carries no option keys.
        boolean diagnosisChkBtnValue = true;
        boolean bShowGradCam = true;
        boolean bShowSegmentation = true;
        // 리포트 옵션 플래그 읽기
        try {
            // Any getAsBoolean failure, for example a non-boolean value, leaves the try block
            // early, so the flags after it keep their defaults.
            if (jsonobject.has("diagnosisChkBtnValue")) {
                diagnosisChkBtnValue = jsonobject.get("diagnosisChkBtnValue").getAsBoolean();
            }
            // 신규 키: showGradCam / showSegmentation 우선
            if (jsonobject.has("showGradCam")) {
                bShowGradCam = jsonobject.get("showGradCam").getAsBoolean();
            } else if (jsonobject.has("segmentDetailsChkBtnValue")) {
                // 하위 호환: 구 키 사용
                bShowGradCam = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();
            }
            if (jsonobject.has("showSegmentation")) {
                bShowSegmentation = jsonobject.get("showSegmentation").getAsBoolean();
            } else if (jsonobject.has("segmentDetailsChkBtnValue")) {
                bShowSegmentation = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();
            }
        } catch (Exception ex) {
            log.trace("리포트 옵션 읽기 실패: {}", ex.getMessage());
        }
        try {
            // The last argument is an empty string here, whereas the session loaders pass the
            // report writer.
            ReportData reportdata = new ReportData(reportDate, purposeOfStudy, breastComposition, ductDilatration, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue, bShowGradCam, bShowSegmentation, "");
            reportdata.setImpression(impression);
            reportdata.setSignatureImageB64(loadException(jsonobject, "signature_image_b64"));
            // load standards
            ObservableList<MassModel> specialdata = FXCollections.observableArrayList();
            // If mass_list is absent, the cast yields null and loadTableModel throws on size();
            // the outer catch then makes the method return null.
            JsonArray massList = (JsonArray) jsonobject.get("mass_list");
            loadTableModel(massList, specialdata, bCategoryLegacy);

            // In filtering mode the method returns a ReportMaker only when the highest modifiable
            // category value is above 4. For example, masses with values 3 and 5 give 5 and
            // continue, while values 2 and 4, or an empty list, give at most 4 and return null.
            if (bWrongCategoryOnly) {
                boolean bIllegalCategory = false;
                Enums.Category checkCategory = Enums.Category.C0;
                for (MassModel data : specialdata) {
                    if (data.getModifiableCategory().getValue() > checkCategory.getValue()) {
                        checkCategory = data.getModifiableCategory();
                    }
                    if (data.getModifiableCategory().getValue() == 0) {
                        bIllegalCategory = true;
                    }
                }
                // modifiableCategory 0 감지 시 로그 기록 (환자 ID 일부 마스킹)
                if (bIllegalCategory) {
                    // Keeps the first half of the id and masks the rest: "123456" becomes
                    // "123***", and ids of length 2 or less, or null, become just "***".
                    String maskedId = (patientId != null && patientId.length() > 2)
                            ? patientId.substring(0, patientId.length() / 2) + "***"
                            : "***";
                    log.info("[Report] 잘못된 modifiableCategory 검출: ID={}, StudyDate={}, ReportDate={}",
                            maskedId, studyDate, reportDate);
                }
                if (checkCategory.getValue() <= 4)
                {   // 최고 카테고리 값이 4 이하면 skip
                    log.trace("WrongCategory check - failed. Most high category is ={} skip...", checkCategory);
                    return null;
                } else {
                    log.trace("WrongCategory check - Most high category is ={}", checkCategory);
                }
            }

            // A malformed item, such as one missing reportitemname, stops the loop, but the
            // entries read before it are kept.
            HashMap<String, String> reportAdditional = new HashMap<>();
            try {
                JsonArray additionaltext_jay = (JsonArray) jsonobject.get("report_additional");
                if (additionaltext_jay != null) {
                    for (int i = 0; i < additionaltext_jay.size(); ++i) {
                        JsonObject object = (JsonObject) additionaltext_jay.get(i);
                        String itemname = object.get("reportitemname").getAsString();
                        String additionaltext = object.get("additionaltext").getAsString();
                        reportAdditional.put(itemname, additionaltext);
                    }
                }
            } catch (Exception ex) {
                log.trace("reportAdditional read failed: ", ex);
            }
            ReportMaker rmaker = new ReportMaker();
            rmaker.showBound.set(true);
            // Bounds are shown and images hidden for every report built by this collector path.
            rmaker.showImage.set(false);

            // 검진인 경우만 empty 문자열
            rmaker.showEmptystring.set(purposeOfStudy == Enums.ProposeOfStudy.SCREENING);

            // Make runs before the additional texts are attached.
            rmaker.Make(reportdata, specialdata, smo);
            rmaker.setAdditionalText(reportAdditional);
            return rmaker;
        } catch (Exception ex) {
            log.trace("load report : {}", ex.getMessage(), ex);
        }
        // Reached after any exception inside the main try, so a caller cannot tell a parse failure
        // from the filtering skip above; both give null.
        return null;
    }

    /**
     * Appends to dataList and never clears it. A null array or a non-object element throws,
     * leaving the models read before the failure in the list. bLegacy selects loadJson_legacy over
     * loadJson for every element.
     */
    public static void loadTableModel(JsonArray massList, List<MassModel> dataList, boolean bLegacy) {
        for (int i = 0; i < massList.size(); ++i) {
            JsonObject object = (JsonObject) massList.get(i);
            MassModel tm = new MassModel();
            if (bLegacy) {
                tm.loadJson_legacy(object);
            } else {
                tm.loadJson(object);
            }
            dataList.add(tm);
        }
    }
    // =================================================================== //

    protected static String loadException(JsonObject jsonobject, String loadVar) {
        // Returns an empty string for a null object, a missing key, or a value that is an object,
        // array or JSON null. Numbers and booleans come back in string form, so 42 gives "42" and
        // true gives "true".
        String result = "";
        try {
            if (jsonobject == null)
                return result;
            if (!jsonobject.has(loadVar)) {
                return result;
            }
            if (jsonobject.get(loadVar).isJsonPrimitive()) {
                result = jsonobject.get(loadVar).getAsString();
                return result;
            }
            return result;
        } catch (Exception ex) {
            log.trace("error: {} : {}", loadVar, ex.getMessage(), ex);

            return result;
        }
    }

    // ================================================================== //
    // * getter/setter
    //
    // ================================================================== //
    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData model) {
        // 이전 ReportData 의 BreastUSCtr 를 새 모델로 승계
        if (reportData != null && reportData.getBreastUSCtr() != null) {
            model.setBreastUSCtr(reportData.getBreastUSCtr());
        }
        reportData = model;
    }

    public ObservableList<MassModel> getSpecialData() {
        return special_data;
    }

    public void setSpecialData(ObservableList<MassModel> data) {
        special_data = data;
    }

    public List<MassModel> getDefaultData() {
        return default_data;
    }

    public void setDefaultData(List<MassModel> default_data) {
        this.default_data = default_data;
    }

    public List<MassModel> getGroupElements() {
        return group_elements;
    }

    public void setGroupElements(List<MassModel> table) {
        this.group_elements = table;
    }

    public HashMap<String, String> getReportAdditional() {
        return reportAdditional;
    }

    public void setReportAdditional(HashMap<String, String> data) {
        // Copies the entries into the kept map instead of storing the argument, so later changes
        // to the caller's map do not reach this instance.
        this.reportAdditional.clear();
        this.reportAdditional.putAll(data);
    }

    public String getThresholds() {
        return thresholds;
    }

    public void setThresholds(String thresholds) {
        this.thresholds = thresholds;
    }

    public String getCertSignature() {
        return certSignature;
    }

    public void setCertSignature(String certSignature) {
        this.certSignature = certSignature;
    }

    public String getCertPem() {
        return certPem;
    }

    public void setCertPem(String certPem) {
        this.certPem = certPem;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    // ================================================================== //
    public void offset_new_segment_id(int value) {
        // Raises the counter to value + 1 only if it is not already higher. With the counter at 3,
        // offset 7 sets it to 8 and offset 2 leaves it at 3.
        if (_last_segment_id <= value) {
            _last_segment_id = value + 1;
        }
    }

    /**
     * 다음 segment id 를 발급한다.
     *
     * @return 새 segment id
     */
    public int make_new_segment_id() {
        // Post-increment: with the counter at 8 this returns 8 and leaves 9 for the next call.
        return _last_segment_id++;
    }

    /**
     * Detaches each mass's segmentation but leaves the models themselves in special_data.
     */
    public void clearStandard() {
        for (MassModel tm : special_data) {
            if (tm.getSegmentation() != null) {
                tm.getSegmentation().detachAll();
            }
        }
    }
    // ================================================================== //

    /**
     * 현재 세션의 reportData/specialData 에 보고서 데이터를 로드한다.
     */
    public Pair<Boolean, String> LoadReport(String strReportWriter,
                                            Object objJsonReport,
                                            String _strStdInstUid,
                                            String _certSignature,
                                            String _certPem,
                                            IBusReportEditorContext con,
                                            IReportSessionApplier sessionApplier) {
        // The class is logged so the format choice below can be traced.
        if (objJsonReport != null) {
            log.trace("LoadReport object type : {}", objJsonReport.getClass());
        }
        // The runtime type of the payload picks the format: a String goes to the flat legacy
        // reader and a JsonObject to the nested reader.
        if (objJsonReport instanceof String) {
            // 문자열이면 1.0 legacy 포맷
            return LoadReport_legacy(strReportWriter, (String) objJsonReport, _strStdInstUid,
                    _certSignature, _certPem, con, sessionApplier);
        } else if (objJsonReport instanceof JsonObject) {
            // JsonObject 면 구조 개선 버전
            return LoadReport_v1(strReportWriter, (JsonObject) objJsonReport, _strStdInstUid,
                    _certSignature, _certPem, con, sessionApplier);
        } else {
            // Null and any other type end here without touching the session state.
            return new Pair<>(false, "The report data is not a string or Json, something is wrong.");
        }
    }

    /**
     * 1.0 version (legacy)
     *
     * @param strJsonReport - 보고서 json 문자열 데이터
     * @return 로딩 결과 및 오류 문자열
     */
    protected Pair<Boolean, String> LoadReport_legacy(String strReportWriter,
                                                      String strJsonReport,
                                                      String _strStdInstUid,
                                                      String _certSignature,
                                                      String _certPem,
                                                      IBusReportEditorContext con,
                                                      IReportSessionApplier sessionApplier) {
        JsonObject jsonobject = null;
        try {
            // The only failure in this path that returns false; every later problem is appended to
            // sj, and the method still returns true.
            jsonobject = (JsonObject) JsonParser.parseString(strJsonReport);
        } catch (Exception e) {
            log.error("JSON 파싱 실패: {}", e.getMessage(), e);
            return new Pair<>(false, "data string  is not JSON format : " + e.getMessage());
        }
        // load option
        StringJoiner sj = new StringJoiner(", ");
        // The certificate strings are stored before any content is parsed, so they stay set even
        // if the content later fails to load.
        setCertSignature(_certSignature);
        setCertPem(_certPem);

        // These values are read and discarded; patient fields do not enter the session ReportData.
        loadException(jsonobject, "patientId");
        loadException(jsonobject, "patientName");
        loadException(jsonobject, "modality");
        loadException(jsonobject, "bodyPart");
        loadException(jsonobject, "studyDate");
        String reportDate = loadException(jsonobject, "reportDate");

        boolean bCategoryLegacy = (reportDate.compareTo("2022-09-16") < 0);
        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;
        try {
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsonobject.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] purposeOfStudy 읽기 실패: {}", ex.getMessage());
            sj.add("read 'propose of study' failed : " + ex.getMessage());
        }
        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
        try {
            // There is no has check here, so a missing key keeps the default and also adds a
            // message to sj.
            breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsonobject.get("breastComposition").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] breastComposition 읽기 실패: {}", ex.getMessage());
            sj.add("read 'breast composition' failed : " + ex.getMessage());
        }
        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;
        try {
            ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsonobject.get("ductDilatration").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] ductDilatration 읽기 실패: {}", ex.getMessage());
            sj.add("read 'duct dilatration' failed : " + ex.getMessage());
        }
        String physician = loadException(jsonobject, "physician");
        // The note is added whenever physician is blank, even when the sonographer value is empty
        // too.
        if (physician.isBlank()) {
            physician = loadException(jsonobject, "sonographer");
            sj.add("read sonographer to physician");
        }
        String rightBreast = loadException(jsonobject, "rightBreast");
        String leftBreast = loadException(jsonobject, "leftBreast");
        String rightAxilla = loadException(jsonobject, "rightAxilla");
        String leftAxilla = loadException(jsonobject, "leftAxilla");
        String comment = loadException(jsonobject, "comment");
        String impression = loadException(jsonobject, "impression");
        String signature = loadException(jsonobject, "signature");
        String methodSentence = loadException(jsonobject, "methodSentence");
        String recommendation = loadException(jsonobject, "recommendation");
        String overallCategory = loadException(jsonobject, "overallCategory");
        int breastRadius = NumberUtil.safeCastInt(loadException(jsonobject, "breastRadius"));
        String thresholds = loadException(jsonobject, "thresholds");
        // Stored right away, outside parseReportContent, so it is updated even if the later swap
        // of report data fails.
        setThresholds(thresholds);

        boolean diagnosisChkBtnValue = true;
        boolean bShowGradCam = true;
        boolean bShowSegmentation = true;
        try {
            // A missing diagnosisChkBtnValue throws here and skips the GradCam and segmentation
            // reads, so all three flags stay true and one message is recorded.
            diagnosisChkBtnValue = jsonobject.get("diagnosisChkBtnValue").getAsBoolean();
            if (jsonobject.has("showGradCam")) {
                bShowGradCam = jsonobject.get("showGradCam").getAsBoolean();
            } else if (jsonobject.has("segmentDetailsChkBtnValue")) {
                bShowGradCam = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();
            }
            if (jsonobject.has("showSegmentation")) {
                bShowSegmentation = jsonobject.get("showSegmentation").getAsBoolean();
            } else if (jsonobject.has("segmentDetailsChkBtnValue")) {
                bShowSegmentation = jsonobject.get("segmentDetailsChkBtnValue").getAsBoolean();
            }
        } catch (Exception ex) {
            log.trace("[Report] 리포트 옵션 읽기 실패: {}", ex.getMessage());
            sj.add("read report option failed : " + ex.getMessage());
        }

        // Position Schema 버전 마커 읽기
        int schemaVersion = PositionSchema.readSchemaVersionFrom(jsonobject);
        // The flat layout keeps lists, BI-RADS data and additional texts at the top level, so one
        // object serves as all three sources.
        parseReportContent(strReportWriter, con, sj, physician, reportDate,
                purposeOfStudy, breastComposition, ductDilatration,
                rightBreast, leftBreast, rightAxilla, leftAxilla,
                comment, impression, signature, methodSentence, recommendation,
                overallCategory, breastRadius, diagnosisChkBtnValue,
                bShowGradCam, bShowSegmentation,
                jsonobject, jsonobject, jsonobject,
                bCategoryLegacy, schemaVersion, sessionApplier);
        // True even if parts failed; the joined messages, separated by ", ", describe those
        // failures and are empty when everything loaded.
        return new Pair<>(true, sj.toString());
    }

    /**
     * 구조 개선 report Data (2.0 version)
     *
     * @param jsoReport - 보고서 Data JsonObject
     * @return 로딩 결과 및 오류 문자열
     */
    protected Pair<Boolean, String> LoadReport_v1(String strReportWriter,
                                                  JsonObject jsoReport,
                                                  String _strStdInstUid,
                                                  String _certSignature,
                                                  String _certPem,
                                                  IBusReportEditorContext con,
                                                  IReportSessionApplier sessionApplier) {
        // A null object gets a false result here, although LoadReport's dispatch never passes
        // null.
        if (jsoReport == null) {
            return new Pair<>(false, "report data is null");
        }
        // load option
        if (!jsoReport.has("report_data") || !jsoReport.get("report_data").isJsonObject()) {
            return new Pair<>(false, "report data has no report_data key");
        }
        JsonObject jsoReportData = jsoReport.get("report_data").getAsJsonObject();
        JsonObject jsoPatient = null;
        // Each sub-block is optional and stays null when absent or not an object; loadException
        // accepts null, so fields read from a missing block become empty strings.
        if (jsoReportData.has("patient") && jsoReportData.get("patient").isJsonObject()) {
            jsoPatient = jsoReportData.get("patient").getAsJsonObject();
        }
        JsonObject jsoComment = null;
        if (jsoReportData.has("comment") && jsoReportData.get("comment").isJsonObject()) {
            jsoComment = jsoReportData.get("comment").getAsJsonObject();
        }
        JsonObject jsoOption = null;
        if (jsoReportData.has("option") && jsoReportData.get("option").isJsonObject()) {
            jsoOption = jsoReportData.get("option").getAsJsonObject();
        }
        JsonObject jsoData = null;
        if (jsoReportData.has("data") && jsoReportData.get("data").isJsonObject()) {
            jsoData = jsoReportData.get("data").getAsJsonObject();
        }

        StringJoiner sj = new StringJoiner(", ");
        setCertSignature(_certSignature);
        setCertPem(_certPem);

        loadException(jsoPatient, "patientId");
        loadException(jsoPatient, "patientName");
        loadException(jsoPatient, "modality");
        loadException(jsoPatient, "bodyPart");
        loadException(jsoPatient, "studyDate");
        // Unlike the legacy reader, no category cutoff is checked here; this format always uses
        // the current mass format.
        String reportDate = loadException(jsoReportData, "reportDate");

        Enums.ProposeOfStudy purposeOfStudy = Enums.ProposeOfStudy.SCREENING;
        try {
            purposeOfStudy = Enums.ProposeOfStudy.getType(Integer.parseInt(jsoReportData.get("purposeOfStudy").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] purposeOfStudy 읽기 실패: {}", ex.getMessage());
            sj.add("read 'propose of study' failed : " + ex.getMessage());
        }
        Enums.BreastComposition breastComposition = Enums.BreastComposition.HEREROGENEOUS;
        try {
            breastComposition = Enums.BreastComposition.getType(Integer.parseInt(jsoReportData.get("breastComposition").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] breastComposition 읽기 실패: {}", ex.getMessage());
            sj.add("read 'breast composition' failed : " + ex.getMessage());
        }
        Enums.DuctDilatration ductDilatration = Enums.DuctDilatration.NONE;
        try {
            ductDilatration = Enums.DuctDilatration.getType(Integer.parseInt(jsoReportData.get("ductDilatration").toString().replace("\"", "")));
        } catch (Exception ex) {
            log.trace("[Report] ductDilatration 읽기 실패: {}", ex.getMessage());
            sj.add("read 'duct dilatration' failed : " + ex.getMessage());
        }
        // This format has no sonographer fallback; the physician comes only from the patient
        // block.
        String physician = loadException(jsoPatient, "physician");
        String rightBreast = loadException(jsoComment, "rightBreast");
        String leftBreast = loadException(jsoComment, "leftBreast");
        String rightAxilla = loadException(jsoComment, "rightAxilla");
        String leftAxilla = loadException(jsoComment, "leftAxilla");
        String comment = loadException(jsoComment, "comment");
        String impression = loadException(jsoComment, "impression");
        String signature = loadException(jsoReportData, "signature");
        String methodSentence = loadException(jsoReportData, "methodSentence");
        String recommendation = loadException(jsoReportData, "recommendation");
        String overallCategory = loadException(jsoReportData, "overallCategory");
        int breastRadius = NumberUtil.safeCastInt(loadException(jsoReportData, "breastRadius"));
        String thresholds = loadException(jsoReportData, "thresholds");
        setThresholds(thresholds);

        boolean diagnosisChkBtnValue = true;
        boolean bShowGradCam = true;
        boolean bShowSegmentation = true;
        try {
            // A missing option block, or a missing key in it, throws and keeps the remaining flags
            // at true; showGradCam and showSegmentation have no fallback to an older key here.
            diagnosisChkBtnValue = jsoOption.get("diagnosisChkBtnValue").getAsBoolean();
            bShowGradCam = jsoOption.get("showGradCam").getAsBoolean();
            bShowSegmentation = jsoOption.get("showSegmentation").getAsBoolean();
        } catch (Exception ex) {
            log.trace("[Report] 리포트 옵션 읽기 실패: {}", ex.getMessage());
            sj.add("read report option failed : " + ex.getMessage());
        }
        // Position Schema 버전 마커 읽기 (option 블록)
        int schemaVersion = PositionSchema.readSchemaVersionFrom(jsoOption);
        // Lists and BI-RADS data come from the data block, and additional texts from report_data;
        // if data is missing, the list reads inside parseReportContent fail and the three lists
        // stay empty.
        parseReportContent(strReportWriter, con, sj, physician, reportDate,
                purposeOfStudy, breastComposition, ductDilatration,
                rightBreast, leftBreast, rightAxilla, leftAxilla,
                comment, impression, signature, methodSentence, recommendation,
                overallCategory, breastRadius, diagnosisChkBtnValue,
                bShowGradCam, bShowSegmentation,
                jsoData, jsoData, jsoReportData,
                false, schemaVersion, sessionApplier);

        return new Pair<>(true, sj.toString());
    }

    /**
     * legacy/구조 개선 버전 공통 본체 — 읽어 들인 값으로 ReportData 와 목록을 만들어 현재 세션에 반영한다.
     */
    private void parseReportContent(String strReportWriter,
                                    IBusReportEditorContext con,
                                    StringJoiner sj,
                                    String physician,
                                    String reportDate,
                                    Enums.ProposeOfStudy purposeOfStudy,
                                    Enums.BreastComposition breastComposition,
                                    Enums.DuctDilatration ductDilatration,
                                    String rightBreast,
                                    String leftBreast,
                                    String rightAxilla,
                                    String leftAxilla,
                                    String comment,
                                    String impression,
                                    String signature,
                                    String methodSentence,
                                    String recommendation,
                                    String overallCategory,
                                    int breastRadius,
                                    boolean diagnosisChkBtnValue,
                                    boolean bShowGradCam,
                                    boolean bShowSegmentation,
                                    JsonObject listSource,       // mass_list, default_list, group_element_list 가 있는 부모
                                    JsonObject biradsDiagSource, // sessionApplier.applyBiRadsDiag 에 넘길 부모
                                    JsonObject additionalSource, // report_additional, summary 항목 등이 있는 부모
                                    boolean bCategoryLegacy,     // true 면 목록을 loadJson_legacy 로 읽음
                                    int schemaVersion,           // Position Schema 버전
                                    IReportSessionApplier sessionApplier) {
        // If anything throws before the apply step at the end, the session keeps its previous
        // report data, and only a message is added to sj.
        try {

            ReportData smtDataModel = new ReportData(reportDate, purposeOfStudy, breastComposition, ductDilatration, rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue, bShowGradCam, bShowSegmentation, strReportWriter);
            smtDataModel.setImpression(impression);
            smtDataModel.setPhysicianName(physician);
            smtDataModel.setMethodSentence(methodSentence);
            smtDataModel.setRecommendation(recommendation);
            // The overall category is applied only when the string matches a typeMapping key;
            // otherwise the ReportData keeps its own default.
            if (Enums.Category.typeMapping.containsKey(overallCategory)) {
                smtDataModel.setOverallCategory(Enums.Category.typeMapping.get(overallCategory));
            }
            // 요약 항목은 빈 값이어도 그대로 덮어씀
            smtDataModel.setSummaryMicrocalcification(loadException(additionalSource, "summaryMicrocalcification"));
            smtDataModel.setSummaryDuctDilatation(loadException(additionalSource, "summaryDuctDilatation"));
            smtDataModel.setSummaryAbnormalLymphNode(loadException(additionalSource, "summaryAbnormalLymphNode"));
            // 요약단어 숨김 플래그 (기본 false)
            smtDataModel.setHideSummaryMicrocalcification(Boolean.parseBoolean(loadException(additionalSource, "hideSummaryMicrocalcification")));
            smtDataModel.setHideSummaryDuctDilatation(Boolean.parseBoolean(loadException(additionalSource, "hideSummaryDuctDilatation")));
            smtDataModel.setHideSummaryAbnormalLymphNode(Boolean.parseBoolean(loadException(additionalSource, "hideSummaryAbnormalLymphNode")));
            smtDataModel.setSignatureImageB64(loadException(additionalSource, "signature_image_b64"));
            // Set here, but setReportData may replace it with the BreastUSCtr of the report being
            // replaced.
            smtDataModel.setBreastUSCtr(con);
            smtDataModel.setSchemaVersion(schemaVersion);

            // The three lists are built locally, so a partly failed load never leaves the session
            // lists half filled.
            List<MassModel> group_elements = new ArrayList<>();
            ObservableList<MassModel> data = FXCollections.observableArrayList();
            ObservableList<MassModel> default_data = FXCollections.observableArrayList();
            // The lists are read in order, and the first failure stops the rest. With mass_list
            // present but default_list missing, the masses load while the default and group lists
            // stay empty.
            try {
                JsonArray massList = (JsonArray) listSource.get("mass_list");
                loadTableModel(massList, data, bCategoryLegacy);
                JsonArray defaultList = (JsonArray) listSource.get("default_list");
                loadTableModel(defaultList, default_data, bCategoryLegacy);
                JsonArray groupElementList = (JsonArray) listSource.get("group_element_list");
                loadTableModel(groupElementList, group_elements, bCategoryLegacy);
            } catch (Exception ex) {
                log.trace("[Report] mass list 읽기 실패: {}", ex.getMessage(), ex);
                sj.add("read list failed : " + ex.getMessage());
            }

            // The BI-RADS step is skipped when no applier is given; the report still loads without
            // it.
            if (sessionApplier != null) {
                sessionApplier.applyBiRadsDiag(biradsDiagSource, sj);
            }

            HashMap<String, String> reportAdditional = new HashMap<>();
            // report additional text
            try {
                // A null additionalSource throws here and is caught, so the result is an empty map
                // plus a message.
                if (additionalSource.has("report_additional")) {
                    JsonArray additionaltext_jay = (JsonArray) additionalSource.get("report_additional");
                    for (int i = 0; i < additionaltext_jay.size(); ++i) {
                        JsonObject object = (JsonObject) additionaltext_jay.get(i);
                        String itemname = object.get("reportitemname").getAsString();
                        String additionaltext = object.get("additionaltext").getAsString();
                        reportAdditional.put(itemname, additionaltext);
                    }
                } else {
                    sj.add("read additional comments failed : no 'report_additional'");
                }
            } catch (Exception ex) {
                log.trace("[Report] report_additional 읽기 실패: {}", ex.getMessage(), ex);
                sj.add("read additional comments failed : " + ex.getMessage());
            }

            // apply data
            setReportData(smtDataModel);
            setSpecialData(data);
            setGroupElements(group_elements);
            setDefaultData(default_data);
            setReportAdditional(reportAdditional);
        } catch (Exception ex) {
            // Logged at trace level and added to sj; the calling loader still returns true.
            log.trace("[Report] 리포트 로드 실패: {}", ex.getMessage(), ex);
            sj.add("load report failed : " + ex.getMessage());
        }
    }

    // ================================================================== //
    // inner class
    //
    public class InnerInstance {
        private static final ReportDataSet instance = new ReportDataSet();
    }
}
