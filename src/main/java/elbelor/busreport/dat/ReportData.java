/*
 * Extends BaseReportData with a list of MassModel entries and an editor context reference. toJson
 * and fromJson first run the base serialization, then write or read the list under the
 * "groupElements" key through ReportDataSet. isEqual compares against that same serialized form.
 * The position helpers pass the OCR side, direction and distance markers from OCRParsingConfig to
 * the base-class overloads.
 */
package elbelor.busreport.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import elbelor.busreport.mod.MassModel;
import elbelor.cmn.Enums;
import elbelor.ocr.OCRParsingConfig;
import elbelor.rpt.BaseReportData;

/**
 * Report Data 데이터 모델
 */
public class ReportData extends BaseReportData {

    /* 유방초음파 : 개별 mass 항목 목록 */
    public List<MassModel> group_elements = new ArrayList<MassModel>();

    public ReportData() {
        // 빈값으로 세팅.
    }

    /**
     * 필요 데이터를 인자로 넘겨준다.
     */

    public ReportData(String reportDate, Enums.ProposeOfStudy purposeOfStudy, Enums.BreastComposition breastComposition, Enums.DuctDilatration ductDilatration,
                      String rightBreast, String leftBreast, String rightAxilla, String leftAxilla,
                      String comment, String signature, int breastRadius, boolean diagnosisChkBtnValue, boolean showGradCam, boolean showSegmentation, String strReportWriter) {
        super(reportDate, purposeOfStudy, breastComposition, ductDilatration,
                rightBreast, leftBreast, rightAxilla, leftAxilla, comment, signature, breastRadius, diagnosisChkBtnValue, showGradCam, showSegmentation, strReportWriter);
    }

    /**
     * Held only as a marker-typed reference; this class never calls into it.
     */
    private IBusReportEditorContext breastUSCtr = null;

    public IBusReportEditorContext getBreastUSCtr() {
        return this.breastUSCtr;
    }

    public void setBreastUSCtr(IBusReportEditorContext context) {
        this.breastUSCtr = context;
    }

    public List<MassModel> getGroup_elements() {
        return this.group_elements;
    }

    /**
     * Stores the caller's list itself, so later changes to it are visible here and are what toJson
     * writes.
     */
    public void setGroup_elements(List<MassModel> list) {
        this.group_elements = list;
    }

    /*
     * TODO - 아래 (left,right,direction,distance) 의 파싱 처리는 나중에 함수들을 함꼐 빼서 구현한다.
     */

    public int leftRightPosition(String position) {
        return leftRightPosition(position, OCRParsingConfig.getLeftBreast(), OCRParsingConfig.getRightBreast());
    }

    public int directionPosition(String position) {
        return directionPosition(position, OCRParsingConfig.getDirectionMark());
    }

    public double directionPositionDouble(String position) {
        return directionPositionDouble(position, OCRParsingConfig.getDirectionMark());
    }

    public int distancePosition(String position) {
        return distancePosition(position, OCRParsingConfig.getDistanceMark());
    }

    /* Data 동기화를 위한 Save 또는 Load Factor */
	
    @Override
    public JsonObject toJson() {
        JsonObject object = super.toJson();

        JsonArray jaGroups = new JsonArray();
        // The array returned by saveTable is the one kept, so whatever it returns ends up under
        // "groupElements".
        jaGroups = ReportDataSet.saveTable(jaGroups, null, this.group_elements);

        object.add("groupElements", jaGroups);

        return object;
    }

    @Override
    public boolean fromJson(JsonObject data) {
        // If the base fields fail to load, false is returned and the mass list is left untouched.
        if (super.fromJson(data) == false)
            return false;

        if (data.has("groupElements")) {
            JsonArray jaGroups = data.get("groupElements").getAsJsonArray();
            // Entries load into the existing list instance; when the key is absent, the list keeps
            // its current contents.
            ReportDataSet.loadTableModel(jaGroups, this.group_elements, false);
        }

        return true;
    }

    /*
     * 데이터 동일 체크용
     */
    public boolean isEqual(String strJsonData) {
        // Equality is the exact string of freshly serialized JSON, so data that differs only in
        // key order or number formatting compares unequal; the argument must not be null.
        return strJsonData.equals(this.toJson().toString());
    }


}
