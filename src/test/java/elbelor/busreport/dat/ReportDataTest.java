/*
 * Checks that ReportData survives a JSON round trip together with a lesion carrying an AI outline,
 * that fromJson answers false for wrong or null input, and how the helpers read side, clock,
 * distance and axilla or SA marks from position text.
 */
package elbelor.busreport.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import elbelor.busreport.TestMasses;
import elbelor.busreport.mod.MassModel;
import elbelor.cmn.Enums;

class ReportDataTest {

    @Test
    void reportWithSegmentedGroupElementSurvivesJson() {
        // A fully filled report, so the round trip compares every field rather than defaults.
        ReportData data = new ReportData("2026-12-01", Enums.ProposeOfStudy.DIAGNOSTIC, Enums.BreastComposition.HOMOGENEOUS_FAT,
                Enums.DuctDilatration.PRESENT, "right text", "left text", "right axilla", "left axilla", "comment",
                "Dr. Lee", 9, false, false, true, "writer");
        data.setImpression("impression");
        data.setPhysicianName("Dr. Kim");
        data.setMethodSentence("method");
        data.setRecommendation("biopsy");
        data.setOverallCategory(Enums.Category.C4A);
        data.setSummaryMicrocalcification("present");
        data.setHideSummaryDuctDilatation(true);
        data.setSchemaVersion(2);
        MassModel mass = TestMasses.mass(2, "RT 10H 3CM", "1.2x0.8", Enums.Category.C4B, Enums.Shape.IRREGULAR,
                Enums.EchoPattern.HYPOECHOIC, Enums.Calcification.IN_MASS, "a|b");
        // Outline id 42 at (10, 20), 120 by 80 pixels.
        mass.AddSegmentation(Enums.SegType.AI, TestMasses.rectangle(42, 10, 20, 120, 80));
        data.getGroup_elements().add(mass);
        // Serialising to text and parsing it again covers the stored string form, not only the
        // object tree.
        String json = data.toJson().toString();

        ReportData back = new ReportData();
        assertTrue(back.fromJson(JsonParser.parseString(json).getAsJsonObject()));

        // isEqual compares the reloaded report with the first JSON text, so every field must come
        // back unchanged.
        assertTrue(back.isEqual(json));
        assertEquals(Enums.Category.C4A, back.getOverallCategory());
        assertEquals(Enums.BreastComposition.HOMOGENEOUS_FAT, back.getBreastComposition());
        MassModel mass2 = back.getGroup_elements().get(0);
        assertEquals(Enums.Shape.IRREGULAR, mass2.getShape());
        assertEquals(42, mass2.getSegmentation().getId());
        assertEquals(4, mass2.getSegmentation().getVertices().size());
        // The second vertex lies at x = 10 + 120 = 130.
        assertEquals(130.0, mass2.getSegmentation().getVertices().get(1).x);
        // 120 pixels at 0.1 mm is 12.0 mm, so the pixel spacing also survives the round trip.
        assertEquals(12.0, mass2.getSegmentation().getBoundWidthAsMm(), 1e-9);
    }

    @Test
    void wrongFieldKindFailsTheLoad() {
        JsonObject bad = new JsonObject();
        // An object where a number is expected makes fromJson return false instead of throwing; a
        // null argument also gives false.
        bad.add("breastRadius", new JsonObject());
        assertFalse(new ReportData().fromJson(bad));
        assertFalse(new ReportData().fromJson(null));
    }

    @Test
    void positionHelpersReadSideClockAndDistance() {
        ReportData data = new ReportData();
        // lt gives 1 and RT gives 2; "2:30" reads as 2.5 while directionPosition returns whole
        // hours; "4.5cm" is expected as distance 4.
        assertEquals(1, data.leftRightPosition("lt 2:30 4cm"));
        assertEquals(2, data.leftRightPosition("RT 10H 3CM"));
        assertEquals(2.5, data.directionPositionDouble("lt 2:30 4cm"));
        assertEquals(10, data.directionPosition("RT 10H 3CM"));
        assertEquals(4, data.distancePosition("lt 2:30 4.5cm"));
        assertTrue(data.axPosition("LT AX"));
        assertTrue(data.saPosition("RT SA"));

        // SALT contains LT only inside a word and gives -1, 13H lies outside a twelve-hour clock
        // and gives -1.0, a missing distance gives -1, and MAXIMUM does not count as the AX mark.
        assertEquals(-1, data.leftRightPosition("SALT 10H"));
        assertEquals(-1.0, data.directionPositionDouble("RT 13H 3CM"));
        assertEquals(-1, data.distancePosition("RT 10H"));
        assertFalse(data.axPosition("RT MAXIMUM"));
    }
}
