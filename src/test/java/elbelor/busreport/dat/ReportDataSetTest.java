/*
 * Drives the shared ReportDataSet singleton through report loading in two layouts, a flat legacy
 * JSON string and a structured object under report_data, along with bad input, the static
 * report-collector helpers and the institution profile lookup. LoadReport returns a Pair whose key
 * is success and whose value is the collected message text. Every test uses the same instance, so
 * the AfterEach hook clears the two system properties the profile test sets, drops the cached
 * profile and unsets the OCR profile, keeping the default left and right markers for whichever
 * test runs next.
 */
package elbelor.busreport.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.busreport.FxSupport;
import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.mod.StudyModel;
import elbelor.ocr.OCRParsingConfig;
import elbelor.rpt.ReportStyle;

class ReportDataSetTest {
    /**
     * Both %d placeholders receive the same category; the lesion sits at right 10 o'clock, 3 cm,
     * with size 1.0.
     */
    static final String MASS = "{\"position\":\"RT 10H 3CM\",\"size\":\"1.0\",\"modifiableCategory\":%d,\"category\":%d,"
            + "\"segment_id\":1,\"img_num\":1,\"img_num2\":0,\"groupIdx\":1}";
    /**
     * getInstance hands every test the same session, which is why state is reset after each test.
     */
    private final ReportDataSet session = ReportDataSet.getInstance();

    @AfterEach
    void resetProfile() {
        // The profile test sets these properties; leaving them would make later tests load its
        // markers.
        System.clearProperty("institution/name");
        System.clearProperty("report/profile/dir");
        session.invalidateProfileCache();
        OCRParsingConfig.setActiveProfile(null);
    }

    /**
     * The category argument drives the collector test, where the value 4 is skipped and 5 is
     * loaded. The report has no birads_list, so loading it still succeeds but notes the missing
     * list in its message.
     */
    static String report(int category) {
        return "{\"patientId\":\"P1\",\"patientName\":\"HONG\",\"studyDate\":\"2026-12-01 09:30:00\",\"sonographer\":\"Dr. Kim\","
                + "\"reportDate\":\"2026-12-01\",\"purposeOfStudy\":1,\"breastComposition\":0,\"ductDilatration\":1,"
                + "\"diagnosisChkBtnValue\":true,\"showSegmentation\":false,\"impression\":\"imp\",\"overallCategory\":\"4B\","
                + "\"breastRadius\":\"8\",\"mass_list\":[" + String.format(MASS, category, category) + "],"
                + "\"report_additional\":[{\"reportitemname\":\"rightbreast\",\"additionaltext\":\"extra\"}]}";
    }

    @Test
    void legacyTextReportLoadsIntoTheSession() {
        // Legacy reports are passed as a String and structured ones as a JsonObject; other types,
        // such as an Integer, are expected to fail.
        Pair<Boolean, String> result = session.LoadReport("writer", report(5), "uid", "", "", null, new BiRadsSessionApplier());
        assertTrue(result.getKey());
        assertTrue(result.getValue().contains("no 'birads_list'"));
        ReportData data = session.getReportData();
        // purposeOfStudy 1 is expected as DIAGNOSTIC, ductDilatration 1 as PRESENT and the text
        // "4B" as C4B.
        assertEquals(Enums.ProposeOfStudy.DIAGNOSTIC, data.getPurposeOfStudy());
        assertEquals(Enums.DuctDilatration.PRESENT, data.getDuctDilatration());
        assertEquals(Enums.Category.C4B, data.getOverallCategory());
        // The sonographer value becomes the physician name, and the breastRadius string "8" is
        // read as the number 8.
        assertEquals("Dr. Kim", data.getPhysicianName());
        assertEquals(8, data.getBreastRadius());
        assertFalse(data.isShowSegmentation());
        assertEquals(Enums.Category.C4B, session.getSpecialData().get(0).getModifiableCategory());
        // Each report_additional entry becomes a map entry keyed by its reportitemname.
        assertEquals("extra", session.getReportAdditional().get("rightbreast"));
    }

    @Test
    void structuredReportLoadsIntoTheSession() {
        // The structured layout nests the physician under patient, breast text under comment,
        // display flags under option and lesion lists under data; purposeOfStudy is given as the
        // string "2" and still maps.
        JsonObject structured = JsonParser.parseString("{\"report_data\":{\"reportDate\":\"2026-12-02\",\"purposeOfStudy\":\"2\","
                + "\"breastComposition\":1,\"ductDilatration\":0,\"recommendation\":\"follow up\","
                + "\"patient\":{\"physician\":\"Dr. Lee\"},\"comment\":{\"leftBreast\":\"left text\"},"
                + "\"option\":{\"diagnosisChkBtnValue\":true,\"showGradCam\":false,\"showSegmentation\":true,\"positionSchemaVersion\":2},"
                + "\"data\":{\"mass_list\":[" + String.format(MASS, 3, 3) + "],\"default_list\":[],\"group_element_list\":[]},"
                + "\"report_additional\":[]}}").getAsJsonObject();
        Pair<Boolean, String> result = session.LoadReport("", structured, "", "", "", null, null);
        // The loader's message is the assertion message, so a failure shows why loading stopped.
        assertTrue(result.getKey(), result.getValue());
        ReportData data = session.getReportData();
        assertEquals(Enums.ProposeOfStudy.FOLLOW_UP, data.getPurposeOfStudy());
        assertEquals("left text", data.getLeftBreast());
        assertEquals("Dr. Lee", data.getPhysicianName());
        assertEquals("follow up", data.getRecommendation());
        // positionSchemaVersion read from option is carried through and written out again by
        // toJson.
        assertEquals(2, data.toJson().get("positionSchemaVersion").getAsInt());
        assertEquals(Enums.Category.C3, session.getSpecialData().get(0).getModifiableCategory());
    }

    @Test
    void reportWithoutReadableListsIsStillApplied() {
        JsonObject noData = JsonParser.parseString("{\"report_data\":{\"recommendation\":\"no lists\"}}").getAsJsonObject();
        // Without a data block the message reports a list failure, yet the recommendation is still
        // applied, so a partial report loads.
        assertTrue(session.LoadReport("", noData, "", "", "", null, null).getValue().contains("read list failed"));
        assertEquals("no lists", session.getReportData().getRecommendation());

        // A mass_list that is a string rather than an array still lets the flat impression load
        // and leaves no lesions.
        session.LoadReport("", "{\"impression\":\"flat\",\"mass_list\":\"none\"}", "", "", "", null, null);
        assertEquals("flat", session.getReportData().getImpression());
        assertTrue(session.getSpecialData().isEmpty());
    }

    @Test
    void badInputFailsWithAMessage() {
        Pair<Boolean, String> notJson = session.LoadReport("", "not a report", "", "", "", null, null);
        assertFalse(notJson.getKey());
        // Text that is not JSON fails with a message; an empty object and a value of any other
        // type fail as well.
        assertTrue(notJson.getValue().startsWith("data string  is not JSON format"));
        assertFalse(session.LoadReport("", new JsonObject(), "", "", "", null, null).getKey());
        assertFalse(session.LoadReport("", 42, "", "", "", null, null).getKey());
    }

    @Test
    void collectorReadsTheStudyAndSkipsReportsUpToCategoryFour() throws Exception {
        // The study date value is split at its space into date and time, the sonographer becomes
        // the referring physician and the second argument becomes the study instance UID.
        Pair<StudyModel, String> study = ReportDataSet.reportcollector_getStudyModelFromReport(report(5), "1.2.3");
        assertEquals("HONG", study.getKey().getPatientName());
        assertEquals("2026-12-01", study.getKey().getStudyDate());
        assertEquals("09:30:00", study.getKey().getStudyTime());
        assertEquals("Dr. Kim", study.getKey().getRefPhysicianName());
        assertEquals("1.2.3", study.getKey().getStudyInstanceUID());
        // Unparsable text gives null rather than an exception.
        assertNull(ReportDataSet.reportcollector_getStudyModelFromReport("[", ""));

        // These calls run on the JavaFX thread through FxSupport; the report with category value 4
        // gives null, while the one with 5 gives a maker whose tree holds the rightbreast item
        // from report_additional.
        assertNull(FxSupport.onFx(() -> ReportDataSet.reportcollector_loadReport(report(4), study.getKey(), "", true)));
        ReportMaker maker = FxSupport.onFx(() -> ReportDataSet.reportcollector_loadReport(report(5), study.getKey(), "", true));
        assertNotNull(maker);
        assertTrue(maker.getReport().getChildren().stream().anyMatch(item -> "rightbreast".equals(item.item_name.get())));
    }

    @Test
    void institutionProfileIsLoadedLazilyAndChangesTheMarkers(@TempDir Path dir) throws Exception {
        // The file follows the INSTITUTION_MODALITY.properties naming that ReportTemplateManager
        // looks for, here institution clinic and modality BUS.
        Files.writeString(dir.resolve("clinic_BUS.properties"), "marker.left=SIN\nmarker.right=DEX\nclockMinutePrecision=true\n");
        // The test relies on these system properties reaching the settings lookup for the profile
        // folder and institution name.
        System.setProperty("report/profile/dir", dir.toString());
        System.setProperty("institution/name", "clinic");
        ReportData data = new ReportData();
        // Before any style is requested the default LT marker still gives side 1, so the profile
        // file has not been read yet.
        assertEquals(1, data.leftRightPosition("LT 10H"));

        // Asking for the style reads the profile: SIN and DEX become the markers, matched
        // regardless of case, and LT is no longer recognised.
        assertTrue(session.getReportStyle().isClockMinutePrecision());
        assertEquals(1, data.leftRightPosition("sin 10H"));
        assertEquals(2, data.leftRightPosition("DEX 10H"));
        assertEquals(-1, data.leftRightPosition("LT 10H"));

        // An explicitly set style replaces the profile, and the default markers apply again.
        session.setReportStyle(new ReportStyle());
        assertFalse(session.getReportStyle().isClockMinutePrecision());
        assertEquals(1, data.leftRightPosition("LT 10H"));

        // Invalidating the cache makes the next request read the file again, so DEX alone gives
        // side 2.
        session.invalidateProfileCache();
        assertTrue(session.getReportStyle().isClockMinutePrecision());
        assertEquals(2, data.leftRightPosition("dex"));
    }
}
