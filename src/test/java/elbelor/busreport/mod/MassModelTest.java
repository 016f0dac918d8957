/*
 * Checks how MassModel merges two findings of one lesion, copies itself, and writes and reads its
 * state as Gson JSON, including the older record layout. Masses come from TestMasses.mass with
 * given position, size, category, shape, echo pattern, calcification and comment values. Each test
 * then edits a few fields and compares the result field by field.
 */
package elbelor.busreport.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import elbelor.busreport.TestMasses;
import elbelor.cmn.Enums;

class MassModelTest {

    @Test
    void findMaxMergesTwoImagesOfOneLesion() {
        MassModel small = TestMasses.mass(3, "RT 10H 3CM", "1.0x1.0", Enums.Category.C3, Enums.Shape.OVAL,
                Enums.EchoPattern.ANECHOIC, Enums.Calcification.EMPTY, "a|b");
        small.setSurroundingTissueFlags(EnumSet.of(Enums.SurroundingTissue.EDEMA));
        small.AddSegmentation(Enums.SegType.AI, TestMasses.rectangle(1, 0, 0, 10, 10));
        MassModel large = new MassModel(1, Enums.AnatomicalPlane.AXIAL, "2.0x1.5", "2.0x1.5", Enums.Nature.NODULE,
                "RT 10H 4CM", "RT 10H 4CM", Enums.Category.C4B, Enums.Category.C4A, Enums.EchoPattern.HYPOECHOIC,
                Enums.Shape.IRREGULAR, Enums.Orientation.NOT_PARALLEL, Enums.Margin.SPICULATED, Enums.LesionBoundary.EMPTY,
                Enums.AcousticPosterior.SHADOWING, EnumSet.of(Enums.SurroundingTissue.DUCT_CHANGES),
                Enums.Calcification.IN_MASS, Enums.LymphNode.EMPTY, Enums.Vascularity.INTERNAL, "b|c", 0.9);
        large.AddSegmentation(Enums.SegType.AI, TestMasses.rectangle(2, 0, 0, 40, 30));

        // findMax folds the second mass into this one. The image numbers are joined in sorted
        // order. In this case every descriptive field, both categories, the user-defined size and
        // the position come from the second mass.
        small.findMax(large);

        assertEquals(List.of(1, 3), small.getImage_number_list());
        assertEquals("1, 3", small.getImage_number_list_S());
        assertEquals(Enums.Nature.NODULE, small.getNature());
        assertEquals(Enums.Shape.IRREGULAR, small.getShape());
        assertEquals(Enums.EchoPattern.HYPOECHOIC, small.getEchoPattern());
        assertEquals(Enums.Margin.SPICULATED, small.getMargin());
        assertEquals(Enums.Calcification.IN_MASS, small.getCalcifications());
        assertEquals(Enums.Category.C4B, small.getModifiableCategory());
        assertEquals(Enums.Category.C4A, small.getCategory());
        assertEquals("2.0x1.5", small.getSizeAsMm_UserDefined().get());
        // Comments are pipe-separated and are compared here as a set, so only which parts are
        // present is checked, not their order or repeats.
        assertEquals(Set.of("a", "b", "c"), Set.of(small.getSegmentComment().split("\\|")));
        // Surrounding-tissue flags end up as the union of both masses, not the second mass's flags
        // alone.
        assertEquals(EnumSet.of(Enums.SurroundingTissue.EDEMA, Enums.SurroundingTissue.DUCT_CHANGES), small.getSurroundingTissueFlags());
        // 1200 is the area of the second mass's 40 by 30 rectangle, yet the segmentation held
        // afterwards is a separate object from the one the second mass holds.
        assertEquals(1200.0, small.getSegmentation().getArea());
        assertEquals("RT 10H 4CM", small.getPosition().get());
        assertNotSame(large.getSegmentation(), small.getSegmentation());
    }

    @Test
    void copyKeepsTheWholeImageList() {
        MassModel mass = TestMasses.mass(5, "LT 2H 1CM", "0.5", Enums.Category.C3, Enums.Shape.OVAL,
                Enums.EchoPattern.ANECHOIC, Enums.Calcification.EMPTY, "");
        mass.addImage_number_list(2);
        mass.addImage_number_list(8);
        MassModel copy = new MassModel(mass);
        // The list is kept sorted, and getImage_number returns its first entry, 2, not the 5 the
        // mass was created with.
        assertEquals(List.of(2, 5, 8), copy.getImage_number_list());
        assertEquals(2, copy.getImage_number());
        JsonObject saved = new JsonObject();
        copy.saveJson(saved);
        MassModel back = new MassModel();
        assertTrue(back.loadJson(saved));
        assertEquals(List.of(2, 5, 8), back.getImage_number_list());

        MassModel replaced = new MassModel();
        // set copies another mass in place. Like the copy constructor and the JSON round trip, it
        // keeps all three image numbers.
        replaced.set(mass);
        assertEquals("2, 5, 8", replaced.getImage_number_list_S());
    }

    @Test
    void savedMassReadsBack() {
        MassModel mass = TestMasses.mass(2, "LT 2:30 4CM", "0.6", Enums.Category.C4C, Enums.Shape.LOBULATED,
                Enums.EchoPattern.ISOECHOIC, Enums.Calcification.INTRADUCTAL, "note");
        mass.setAssociatedFeatureFlags(EnumSet.of(Enums.AssociatedFeature.EDEMA));
        // Shape_B is switched off to check that a non-default flag survives the round trip.
        // Margin_B is left untouched and reads back true.
        mass.getShape_B().set(false);
        mass.addImage_number_list(7);
        mass.setGroup_number(4);
        JsonObject saved = new JsonObject();
        assertTrue(mass.saveJson(saved));

        MassModel back = new MassModel();
        assertTrue(back.loadJson(saved));
        assertEquals(Enums.Category.C4C, back.getModifiableCategory());
        assertEquals(Enums.Shape.LOBULATED, back.getShape());
        assertEquals(Enums.Calcification.INTRADUCTAL, back.getCalcifications());
        assertEquals(EnumSet.of(Enums.AssociatedFeature.EDEMA), back.getAssociatedFeatureFlags());
        assertFalse(back.getShape_B().get());
        assertTrue(back.getMargin_B().get());
        // The added image number, the group number and the position text all come back from the
        // saved object.
        assertEquals(List.of(2, 7), back.getImage_number_list());
        assertEquals(4, back.getGroup_number());
        assertEquals("LT 2:30 4CM", back.getPosition().get());
    }

    @Test
    void legacyRecordReadsCategoriesByLabel() {
        // The older layout stores categories as labels such as 4A and 3 and the shape as a number.
        // It keeps image numbers in separate img_num and img_num2 fields, all as strings except
        // the shape.
        JsonObject legacy = JsonParser.parseString("{\"position\":\"RT 10H 3CM\",\"size\":\"1.1\",\"modifiableCategory\":\"4A\","
                + "\"category\":\"3\",\"shape\":4,\"segment_id\":\"3\",\"img_num\":\"1\",\"img_num2\":\"2\",\"groupIdx\":\"1\"}")
                .getAsJsonObject();
        MassModel mass = new MassModel();
        assertTrue(mass.loadJson_legacy(legacy));
        assertEquals(Enums.Category.C4A, mass.getModifiableCategory());
        assertEquals(Enums.Category.C3, mass.getCategory());
        // Shape code 4 reads as IRREGULAR, and the two image fields become one list.
        assertEquals(Enums.Shape.IRREGULAR, mass.getShape());
        assertEquals(List.of(1, 2), mass.getImage_number_list());

        // The current loader returns false for an object that holds only a category field.
        assertFalse(new MassModel().loadJson(JsonParser.parseString("{\"modifiableCategory\":\"4A\"}").getAsJsonObject()));
    }
}
